/*
 * Stand-in for Minecraft's PlayerList: the online players in joining order, found by UUID or
 * name, and the op list (permission level per player UUID).
 */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins (the host posts the login event after this). */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** A player leaves (the host posts the logout event before this). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.disconnect();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Makes the player an operator at the given permission level (1-4). */
    public void op(GameProfile profile, int level) {
        opLevels.put(profile.getId(), level);
    }

    public int getOpLevel(GameProfile profile) {
        return opLevels.getOrDefault(profile.getId(), 0);
    }
}
