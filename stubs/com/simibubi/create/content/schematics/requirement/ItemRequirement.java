/*
 * Stand-in for Create's ItemRequirement: the items a schematic printer needs to place a block.
 * Here a block needs its own item, once; a block without an item cannot be priced (INVALID).
 */
package com.simibubi.create.content.schematics.requirement;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRequirement {
    public static final ItemRequirement INVALID = new ItemRequirement(List.of());

    /** How a required item is used: here always used up by placing the block. */
    public enum ItemUseType {
        CONSUME
    }

    public static class StackRequirement {
        public final ItemStack stack;
        public final ItemUseType usage;

        public StackRequirement(ItemStack stack, ItemUseType usage) {
            this.stack = stack;
            this.usage = usage;
        }
    }

    private final List<StackRequirement> requiredItems;

    public ItemRequirement(List<StackRequirement> requiredItems) {
        this.requiredItems = requiredItems;
    }

    public static ItemRequirement of(BlockState state, BlockEntity be) {
        Item item = state.getBlock().asItem();
        if (state.isAir() || item == Items.AIR) return INVALID;
        return new ItemRequirement(List.of(new StackRequirement(new ItemStack(item), ItemUseType.CONSUME)));
    }

    public boolean isInvalid() {
        return this == INVALID;
    }

    public List<StackRequirement> getRequiredItems() {
        return requiredItems;
    }
}
