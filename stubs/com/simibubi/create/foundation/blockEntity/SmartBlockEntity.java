/*
 * Stand-in for Create's SmartBlockEntity: a block entity made of behaviours. Subclasses add their
 * behaviours in addBehaviours (called from the constructor); the first tick() runs initialize(),
 * every tick() ticks the behaviours; the behaviours are written into and read from the block
 * entity's NBT with the block; setRemoved() calls invalidate().
 * Host hook: a block whose block entity is a SmartBlockEntity ticks it by calling tick() each tick.
 */
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(behaviours);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** The behaviours, in the order they were added. */
    public List<BlockEntityBehaviour> getAllBehaviours() {
        return behaviours;
    }

    /** Runs once, on the first tick. */
    public void initialize() {
        for (BlockEntityBehaviour b : behaviours) b.initialize();
    }

    public void tick() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        for (BlockEntityBehaviour b : behaviours) b.tick();
    }

    /** The block entity is gone (block removed or unloaded). */
    public void invalidate() {
        for (BlockEntityBehaviour b : behaviours) b.unload();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidate();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours) b.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours) b.read(tag, registries, clientPacket);
    }
}
