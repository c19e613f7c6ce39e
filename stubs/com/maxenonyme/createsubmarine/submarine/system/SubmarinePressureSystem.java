/*
 * Stand-in for the submarine mod's pressure system: each submarine's depth, the crush depth of its
 * weakest part, its cracks, breach and pressurisation (from the world file's "submarine" section,
 * see SubLevelRegistry), and the water column measure. The host moves a submarine with
 * setDepth (typed `event depth SUB_ID METRES`): below its crush depth the hull cracks (one crack per CRACK_STEP metres past it) and
 * at BREACH_CRACKS cracks it is breached and loses its pressure.
 */
package com.maxenonyme.createsubmarine.submarine.system;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class SubmarinePressureSystem {
    public static final int CRACK_STEP = 10;
    public static final int BREACH_CRACKS = 3;
    /** How far up a water column is followed. */
    private static final int MAX_COLUMN = 512;

    private static final class Hull {
        int depth, weakest, cracks;
        boolean breached, pressurized;
    }

    /** The water above a point: the y of its topmost water block, and the water's density. */
    public record Column(int surfaceY, double density) {
    }

    private static Map<UUID, Hull> hulls;
    private static double density = 1.0;

    private SubmarinePressureSystem() {}

    private static synchronized Map<UUID, Hull> hulls() {
        if (hulls == null) {
            hulls = new HashMap<>();
            JsonObject json = host.WorldFile.section("submarine");
            if (json.has("water_density")) density = json.get("water_density").getAsDouble();
            if (json.has("submarines")) {
                for (JsonElement e : json.getAsJsonArray("submarines")) {
                    JsonObject s = e.getAsJsonObject();
                    Hull h = new Hull();
                    h.depth = s.has("depth") ? s.get("depth").getAsInt() : 0;
                    h.weakest = s.has("weakest") ? s.get("weakest").getAsInt() : 200;
                    h.cracks = s.has("cracks") ? s.get("cracks").getAsInt() : 0;
                    h.breached = s.has("breached") && s.get("breached").getAsBoolean();
                    h.pressurized = !h.breached && (!s.has("pressurized") || s.get("pressurized").getAsBoolean());
                    hulls.put(UUID.fromString(s.get("id").getAsString()), h);
                }
            }
        }
        return hulls;
    }

    private static Hull hull(UUID sub) {
        return hulls().getOrDefault(sub, new Hull());
    }

    /** Host hook: the submarine is now this deep (metres); past its crush depth the hull cracks. False for an unknown one. */
    public static synchronized boolean setDepth(UUID sub, int depth) {
        Hull h = hulls().get(sub);
        if (h == null) return false;
        h.depth = depth;
        if (depth > h.weakest) h.cracks = Math.max(h.cracks, 1 + (depth - h.weakest) / CRACK_STEP);
        if (h.cracks >= BREACH_CRACKS) {
            h.breached = true;
            h.pressurized = false;
        }
        return true;
    }

    public static int getDepth(UUID sub) {
        return hull(sub).depth;
    }

    public static int getWeakest(UUID sub) {
        return hull(sub).weakest;
    }

    public static int getCrackCount(UUID sub) {
        return hull(sub).cracks;
    }

    public static boolean isBreached(UUID sub) {
        return hull(sub).breached;
    }

    public static boolean isPressurized(UUID sub) {
        return hull(sub).pressurized;
    }

    /** Follows the water up from the point; surfaceY is Integer.MIN_VALUE when the point is dry. */
    public static Column measureColumn(Level level, Vector3d point) {
        hulls();
        BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
        if (!level.getFluidState(pos).is(FluidTags.WATER)) return new Column(Integer.MIN_VALUE, density);
        BlockPos top = pos;
        for (int i = 0; i < MAX_COLUMN && level.getFluidState(top.above()).is(FluidTags.WATER); i++) top = top.above();
        return new Column(top.getY(), density);
    }
}
