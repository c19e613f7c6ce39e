/*
 * Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar, `selected` the held one),
 * 4 armour slots and the offhand, indexed in that order.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    private List<ItemStack> listOf(int[] slot) {
        if (slot[0] < items.size()) return items;
        slot[0] -= items.size();
        if (slot[0] < armor.size()) return armor;
        slot[0] -= armor.size();
        return offhand;
    }

    public ItemStack getItem(int slot) {
        int[] s = {slot};
        List<ItemStack> list = listOf(s);
        return s[0] < list.size() ? list.get(s[0]) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        int[] s = {slot};
        List<ItemStack> list = listOf(s);
        if (s[0] < list.size()) list.set(s[0], stack);
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    /**
     * Puts the stack into the main slots: first onto stacks of the same item and components, then
     * into empty slots. The given stack shrinks by what went in; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack here : items) {
            if (stack.isEmpty()) break;
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            }
        }
        return stack.isEmpty();
    }
}
