/*
 * Stand-in for PlayerEx's client state: the local player's sheet. Made the first time it is asked
 * for a player, from the world file, which also sets that player's attribute base values. The host
 * raises the local player's level with levelUp(levels) (typed `event levelup LEVELS`).
 *
 * World-file section "playerex" (the same sheet for every player):
 * { "level": 5, "skill_points": 2, "refundable_points": 1,
 *   "attributes": {"constitution": 3, "strength": 2, "dexterity": 1, "intelligence": 0, "luckiness": 1, "focus": 0} }
 * Without the section there is no state.
 */
package com.bibireden.playerex.state;

import static host.WorldFile.integer;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class ClientPlayerExState {
    private static final Map<UUID, PlayerExState> STATES = new ConcurrentHashMap<>();

    private ClientPlayerExState() {}

    /** The local player's sheet, or null (no local player, or no PlayerEx data). */
    public static PlayerExState current() {
        Player player = Minecraft.getInstance().player;
        JsonObject json = host.WorldFile.section("playerex");
        if (player == null || json.size() == 0) return null;
        return STATES.computeIfAbsent(player.getUUID(), id -> {
            JsonObject attrs = json.has("attributes") ? json.getAsJsonObject("attributes") : new JsonObject();
            for (String name : attrs.keySet()) {
                BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("playerex", name))
                        .ifPresent(h -> player.getAttribute(h).setBaseValue(attrs.get(name).getAsDouble()));
            }
            return new PlayerExState(integer(json, "level", 0), integer(json, "skill_points", 0), integer(json, "refundable_points", 0));
        });
    }

    /** Host hook: the local player's sheet gains levels, as a level-up does; false when there is no sheet. */
    public static boolean levelUp(int levels) {
        PlayerExState state = current();
        if (state != null) state.levelUp(levels);
        return state != null;
    }
}
