/*
 * Stand-in for Create's BlockEntityBehaviour: one part of a SmartBlockEntity, initialised on its
 * first tick, ticked with it, saved into and read from its NBT, told when it goes away.
 */
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntityBehaviour {
    public final SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity be) {
        this.blockEntity = be;
    }

    public void initialize() {}

    public void tick() {}

    public void unload() {}

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}
}
