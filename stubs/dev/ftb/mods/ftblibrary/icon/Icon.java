/* Stand-in for FTB Library's icon: here an item's picture, or nothing. */
package dev.ftb.mods.ftblibrary.icon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class Icon {
    private static final Icon EMPTY = new Icon(ItemStack.EMPTY);
    private final ItemStack stack;

    private Icon(ItemStack stack) {
        this.stack = stack;
    }

    public static Icon ofItem(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new Icon(stack);
    }

    public static Icon empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Draws the item in the w x h box (items are 16 x 16). */
    public void draw(GuiGraphics g, int x, int y, int w, int h) {
        if (isEmpty()) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(w / 16f, h / 16f, 1);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }
}
