/* Stand-in for Curios' SlotResult: an equipped stack and the slot it sits in. */
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(String identifier, int index, ItemStack stack) {
}
