/*
 * Looks for a remote on a player in a fixed order: both hands, then every inventory slot, then a
 * Curios slot when Curios is loaded. The first match is returned as the live stack, or EMPTY when
 * nothing matches. find accepts any LinkTabletItem, phones included, while findTablet accepts only
 * items whose hasKeys is true.
 */
package fr.syvalio.item;

import fr.syvalio.compat.CuriosCompat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Finds a player's remote in hand, inventory, or a Curios slot. */
public final class Tablets {

    private Tablets() {}

    /** Any remote (tablet or phone), in hand, carried or worn. */
    public static ItemStack find(Player player) {
        if (player == null) return ItemStack.EMPTY;
        // A held remote wins over one carried in the inventory.
        ItemStack held = inHand(player);
        if (!held.isEmpty()) return held;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() instanceof LinkTabletItem) return stack;
        }
        // The worn stack is returned as is, with no type check, unlike in findTablet.
        return CuriosCompat.isLoaded() ? CuriosCompat.find(player) : ItemStack.EMPTY;
    }

    /** The multi-key tablet specifically, not the phone. */
    public static ItemStack findTablet(Player player) {
        if (player == null) return ItemStack.EMPTY;
        // A phone in the main hand does not stop a keyed tablet in the off hand or inventory from
        // being found.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (isTablet(stack)) return stack;
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isTablet(inv.getItem(i))) return inv.getItem(i);
        }
        ItemStack worn = CuriosCompat.isLoaded() ? CuriosCompat.find(player) : ItemStack.EMPTY;
        // The worn stack is checked again, so a worn phone gives EMPTY.
        return isTablet(worn) ? worn : ItemStack.EMPTY;
    }

    public static boolean isTablet(ItemStack stack) {
        return stack.getItem() instanceof LinkTabletItem t && t.hasKeys();
    }

    /**
     * Has no null check, so callers must pass a non-null player. The main hand is checked before
     * the off hand.
     */
    public static ItemStack inHand(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof LinkTabletItem) return stack;
        }
        return ItemStack.EMPTY;
    }
}
