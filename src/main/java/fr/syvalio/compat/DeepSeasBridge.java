/*
 * Thin wrappers over the submarine mod's registry, its barometer block entity and its pressure
 * system. Cases that do not apply return null, "" or 0. Exceptions are not caught here; they reach
 * DeepSeasCompat, which catches them.
 */
package fr.syvalio.compat;

import com.maxenonyme.createsubmarine.submarine.block.entity.BarometerBlockEntity;
import com.maxenonyme.createsubmarine.submarine.system.SubmarinePressureSystem;
import com.maxenonyme.createsubmarine.submarine.util.SubLevelRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;

import org.joml.Vector3d;

/**
 * Le pont vers l'API de Deep Seas : seul DeepSeasCompat l'appelle, après avoir
 * vérifié que l'intégration est active, pour que ces classes ne soient chargées
 * qu'au besoin.
 */
final class DeepSeasBridge {

    private DeepSeasBridge() {}

    /** Le sous-marin auquel appartient cette position, s'il y en a un. */
    static UUID submarineAt(ServerLevel level, BlockPos pos) {
        return SubLevelRegistry.findUUID(level, pos);
    }

    /**
     * Le relevé courant. On exige que ce barométrique appartienne bien au
     * sous-marin concerné.
     */
    static DeepSeasCompat.Reading read(ServerLevel level, BlockPos barometer, UUID sub) {
        // Any failed guard returns null: an unknown submarine, an unloaded position, a block that
        // is not a barometer, or a barometer that belongs to another submarine.
        if (SubLevelRegistry.getLevel(sub) == null || !level.isLoaded(barometer)) return null;
        if (!(level.getBlockEntity(barometer) instanceof BarometerBlockEntity baro)) return null;
        if (!sub.equals(SubLevelRegistry.findUUID(level, barometer))) return null;

        String name = baro.getCustomName() == null ? "" : baro.getCustomName().getString();
        // A negative synced depth is clamped to 0. crush takes syncedWeakest, and the remaining
        // fields come from the pressure system for the same submarine.
        return new DeepSeasCompat.Reading(Math.max(0, baro.syncedDepth), baro.syncedWeakest,
                SubmarinePressureSystem.getCrackCount(sub),
                SubmarinePressureSystem.isBreached(sub),
                SubmarinePressureSystem.isPressurized(sub),
                name);
    }

    static String barometerName(ServerLevel level, BlockPos barometer) {
        return level.getBlockEntity(barometer) instanceof BarometerBlockEntity baro
                && baro.getCustomName() != null ? baro.getCustomName().getString() : "";
    }

    static double depth(ServerPlayer p) {
        BlockPos eye = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ());
        // Depth is measured only when the player is in water or the block at eye level holds
        // water; otherwise it is 0.
        if (!p.isInWater() && !p.level().getFluidState(eye).is(FluidTags.WATER)) return 0;
        var column = SubmarinePressureSystem.measureColumn(
                p.level(), new Vector3d(p.getX(), p.getEyeY(), p.getZ()));
        // A surfaceY of Integer.MIN_VALUE gives 0. Otherwise the depth is (surfaceY + 1 − eyeY) ×
        // density, clamped at 0; for example, surface 62, eye 50.5 and density 1 give 12.5.
        return column.surfaceY() == Integer.MIN_VALUE
                ? 0 : Math.max(0, (column.surfaceY() + 1 - p.getEyeY()) * column.density());
    }
}
