/*
 * The block of both jammers, the signal jammer and the music jammer; ModBlocks registers it twice
 * and JammerBlockEntity tells the two apart by the block it stands in. It has a single state and
 * makes one JammerBlockEntity of the shared JAMMER_BE type. That block entity is ticked the way
 * Create ticks its smart block entities, on both sides, so initialize() runs on the first tick and
 * the radius value box is live. When the block is broken or replaced by another block, its block
 * entity is removed, which invalidates it and takes its position out of Jammers.
 */
package fr.syvalio.block;

import fr.syvalio.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A jammer: a plain block carrying a {@link JammerBlockEntity}. */
public class JammerBlock extends Block implements EntityBlock {

    public JammerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JammerBlockEntity(pos, state);
    }

    /**
     * Ticks the jammer's block entity as a smart block entity, so its behaviours tick and its
     * first tick initialises it; no ticker for any other type.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlocks.JAMMER_BE.get()) return null;
        return (lvl, pos, st, be) -> ((JammerBlockEntity) be).tick();
    }

    /**
     * Removes the block entity when the block gives way to another block; a change of state of the
     * same block keeps it.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) level.removeBlockEntity(pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
