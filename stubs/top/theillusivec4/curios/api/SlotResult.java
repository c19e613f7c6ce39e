/* Stand-in for Curios' SlotResult: an equipped stack that was found. */
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(ItemStack stack) {
}
