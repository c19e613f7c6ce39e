/*
 * Stand-in for Create's ValueBoxTransform: where a value box sits on a block. Sided boxes sit on
 * the faces their subclass accepts (isSideActive), at getSouthLocation turned toward that face.
 */
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {

    /** Whether the box can be reached by clicking this face of the block. */
    public abstract boolean testHit(BlockState state, Direction face);

    public abstract static class Sided extends ValueBoxTransform {

        /** The box centre, in block units, when it sits on the south face. */
        protected abstract Vec3 getSouthLocation();

        protected boolean isSideActive(BlockState state, Direction direction) {
            return true;
        }

        @Override
        public boolean testHit(BlockState state, Direction face) {
            return isSideActive(state, face);
        }
    }
}
