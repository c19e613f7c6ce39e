/* Stand-in for the submarine mod's barometer block entity: each tick it takes the depth and the
 * crush depth of the weakest hull part of the submarine it is in; its name comes from the world
 * file's barometer entry at its position. */
package com.maxenonyme.createsubmarine.submarine.block.entity;

import com.maxenonyme.createsubmarine.CreateSubmarine;
import com.maxenonyme.createsubmarine.submarine.system.SubmarinePressureSystem;
import com.maxenonyme.createsubmarine.submarine.util.SubLevelRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BarometerBlockEntity extends BlockEntity {
    /** Depth below the surface, in metres. */
    public int syncedDepth;
    /** Crush depth of the submarine's weakest part, in metres. */
    public int syncedWeakest;

    public BarometerBlockEntity(BlockPos pos, BlockState state) {
        super(CreateSubmarine.BAROMETER_ENTITY.get(), pos, state);
    }

    public void tick() {
        if (!(getLevel() instanceof ServerLevel level)) return;
        UUID sub = SubLevelRegistry.findUUID(level, getBlockPos());
        if (sub == null) return;
        syncedDepth = SubmarinePressureSystem.getDepth(sub);
        syncedWeakest = SubmarinePressureSystem.getWeakest(sub);
    }

    /** The name given to this barometer, or null. */
    public Component getCustomName() {
        String name = SubLevelRegistry.barometerName(getBlockPos());
        return name == null ? null : Component.literal(name);
    }
}
