/*
 * Puts the tablet into, and finds it in, the Curios belt slots. equip writes the stack into slot 0
 * of the "belt" handler and returns false when there is no curios inventory, no belt handler or no
 * slot. find returns the first equipped curio whose item is a LinkTabletItem, or EMPTY.
 */
package fr.syvalio.compat;

import fr.syvalio.item.LinkTabletItem;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Le Pocket Link dans l'emplacement de ceinture de Curios. */
public final class CuriosCompat {

    private CuriosCompat() {}

    public static boolean isLoaded() {
        // Goes through on(), so the result depends on the side and on both configs, not only on
        // whether Curios is loaded.
        return Compat.CURIOS.on();
    }

    /** Équipe le stack dans le premier emplacement ceinture. */
    public static boolean equip(Player player, ItemStack stack) {
        Optional<ICuriosItemHandler> inv = CuriosApi.getCuriosInventory(player);
        return inv.flatMap(h -> h.getStacksHandler("belt"))
                .map(belt -> {
                    if (belt.getSlots() == 0) return false;
                    // setStackInSlot replaces whatever slot 0 held.
                    belt.getStacks().setStackInSlot(0, stack);
                    return true;
                })
                .orElse(false);
    }

    /** Retrouve un Pocket Link équipé en ceinture, s'il y en a un. */
    public static ItemStack find(Player player) {
        try {
            return CuriosApi.getCuriosInventory(player)
                    .flatMap(h -> h.findFirstCurio(s -> s.getItem() instanceof LinkTabletItem))
                    .map(SlotResult::stack)
                    .orElse(ItemStack.EMPTY);
        } catch (LinkageError e) {
            return ItemStack.EMPTY;
        }
    }
}
