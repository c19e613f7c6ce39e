/*
 * Stand-in for Create's RedstoneLinkBlockEntity: a link on the level's link network under its
 * frequency pair (saved as "FrequencyFirst" / "FrequencyLast" item stacks). A receiver sets its
 * block's POWERED while something transmits on the pair in range. Transmitting links send
 * nothing here (no redstone input is simulated). A change of power is printed as one line
 * "[create] redstone link at POS powered|unpowered" so a run shows it.
 */
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneLinkBlockEntity extends SmartBlockEntity implements RedstoneLinkNetworkHandler.Linkable {
    private Frequency first = Frequency.EMPTY;
    private Frequency last = Frequency.EMPTY;
    private boolean onNetwork;

    public RedstoneLinkBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlocks.REDSTONE_LINK_BE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Override
    public void initialize() {
        super.initialize();
        if (level != null && !level.isClientSide) {
            onNetwork = true;
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (onNetwork) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
        onNetwork = false;
    }

    /** Fills the first slot, then the second; a full pair starts again with the first. */
    public void setFrequency(ItemStack stack) {
        if (onNetwork) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
        if (first == Frequency.EMPTY) {
            first = Frequency.of(stack);
        } else if (last == Frequency.EMPTY) {
            last = Frequency.of(stack);
        } else {
            first = Frequency.of(stack);
            last = Frequency.EMPTY;
        }
        if (onNetwork) Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        setChanged();
    }

    @Override
    public Couple<Frequency> getNetworkKey() {
        return Couple.create(first, last);
    }

    @Override
    public BlockPos getLocation() {
        return worldPosition;
    }

    @Override
    public boolean isListening() {
        return getBlockState().getValue(RedstoneLinkBlock.RECEIVER);
    }

    @Override
    public int getTransmittedStrength() {
        return 0;
    }

    @Override
    public void setReceivedStrength(int power) {
        BlockState state = getBlockState();
        if (level != null && !isRemoved() && state.getValue(RedstoneLinkBlock.POWERED) != power > 0) {
            level.setBlock(worldPosition, state.setValue(RedstoneLinkBlock.POWERED, power > 0), 3);
            System.out.println("[create] redstone link at " + worldPosition.getX() + ", " + worldPosition.getY() + ", " + worldPosition.getZ() + (power > 0 ? " powered" : " unpowered"));
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("FrequencyFirst", first.getStack().saveOptional(registries));
        tag.put("FrequencyLast", last.getStack().saveOptional(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        first = Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("FrequencyFirst")));
        last = Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("FrequencyLast")));
    }
}
