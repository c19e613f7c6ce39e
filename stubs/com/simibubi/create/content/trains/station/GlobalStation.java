/* Stand-in for Create's GlobalStation: a named train station, with the position of its block. */
package com.simibubi.create.content.trains.station;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Unlike Create's GlobalStation, it is not a point placed on a track edge; getPresentTrain returns
 * the first train in Create.RAILWAYS whose current station is this instance.
 */
public class GlobalStation {
    public final UUID id;
    public String name;
    private final BlockPos blockEntityPos;
    private final ResourceKey<Level> blockEntityDimension;

    public GlobalStation(UUID id, String name, BlockPos blockEntityPos, ResourceKey<Level> blockEntityDimension) {
        this.id = id;
        this.name = name;
        this.blockEntityPos = blockEntityPos;
        this.blockEntityDimension = blockEntityDimension;
    }

    public BlockPos getBlockEntityPos() {
        return blockEntityPos;
    }

    public ResourceKey<Level> getBlockEntityDimension() {
        return blockEntityDimension;
    }

    /** The train standing at this station, or null. */
    public Train getPresentTrain() {
        for (Train t : Create.RAILWAYS.trains.values())
            if (t.getCurrentStation() == this) return t;
        return null;
    }
}
