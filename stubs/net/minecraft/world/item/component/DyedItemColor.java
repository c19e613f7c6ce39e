/* Stand-in for Minecraft's DyedItemColor: the RGB colour an item is dyed, and whether its tooltip shows it. */
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /** The stack's dyed colour as opaque ARGB, or the default when it is not dyed. */
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor c = stack.get(DataComponents.DYED_COLOR);
        return c == null ? defaultColor : 0xFF000000 | c.rgb();
    }
}
