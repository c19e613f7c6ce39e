/* Stand-in for Curios' per-entity inventory: its slot types by name. */
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** The first equipped stack, over all slot types, that matches. */
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);
}
