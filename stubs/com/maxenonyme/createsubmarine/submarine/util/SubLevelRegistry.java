/*
 * Stand-in for the submarine mod's registry of submarines ("sub levels"): each is a box of blocks in
 * a dimension, found from any block position inside it.
 *
 * World-file section "submarine" (read at first use; SubmarinePressureSystem reads the same):
 * {
 *   "submarines": [ {"id": "<uuid>", "dimension": "minecraft:overworld",
 *                    "min": [0, 40, 0], "max": [10, 48, 20], "depth": 40, "weakest": 200,
 *                    "cracks": 0, "breached": false, "pressurized": true,
 *                    "barometers": [ {"pos": [5, 44, 3], "name": "Bridge"} ]} ],
 *   "water_density": 1.0
 * }
 */
package com.maxenonyme.createsubmarine.submarine.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SubLevelRegistry {
    /** One submarine: where its blocks are. */
    public record SubLevel(UUID id, ResourceKey<Level> dimension, BlockPos min, BlockPos max) {
        boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }
    }

    private static Map<UUID, SubLevel> subs;
    private static final Map<BlockPos, String> BAROMETER_NAMES = new LinkedHashMap<>();

    private SubLevelRegistry() {}

    private static synchronized Map<UUID, SubLevel> subs() {
        if (subs == null) {
            subs = new LinkedHashMap<>();
            JsonObject json = host.WorldFile.section("submarine");
            if (json.has("submarines")) {
                for (JsonElement e : json.getAsJsonArray("submarines")) {
                    JsonObject s = e.getAsJsonObject();
                    UUID id = UUID.fromString(s.get("id").getAsString());
                    ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(
                            s.has("dimension") ? s.get("dimension").getAsString() : "minecraft:overworld"));
                    subs.put(id, new SubLevel(id, dim, pos(s.getAsJsonArray("min")), pos(s.getAsJsonArray("max"))));
                    if (s.has("barometers")) {
                        for (JsonElement b : s.getAsJsonArray("barometers")) {
                            JsonObject o = b.getAsJsonObject();
                            if (o.has("name")) BAROMETER_NAMES.put(pos(o.getAsJsonArray("pos")), o.get("name").getAsString());
                        }
                    }
                }
            }
        }
        return subs;
    }

    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    /** The submarine holding this position, or null. */
    public static UUID findUUID(ServerLevel level, BlockPos pos) {
        for (SubLevel s : subs().values()) {
            if (s.dimension().equals(level.dimension()) && s.contains(pos)) return s.id();
        }
        return null;
    }

    /** The submarine's sub level, or null when there is no such submarine. */
    public static SubLevel getLevel(UUID id) {
        return subs().get(id);
    }

    /** The name the world file gives the barometer at this position, or null. */
    public static String barometerName(BlockPos pos) {
        subs();
        return BAROMETER_NAMES.get(pos);
    }
}
