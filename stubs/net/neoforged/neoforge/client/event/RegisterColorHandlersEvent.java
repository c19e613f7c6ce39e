/*
 * Stand-in for NeoForge's RegisterColorHandlersEvent: Item is where a mod registers a tint function
 * per item; the host's item drawing (GuiGraphics.renderItem) tints layer 0 with it.
 */
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {

    /** A tint for one layer of an item's model, as 0xRRGGBB (or -1 for none). */
    @FunctionalInterface
    public interface ItemColor {
        int getColor(ItemStack stack, int tintIndex);
    }

    public static class Item extends RegisterColorHandlersEvent {
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) COLORS.put(item.asItem(), color);
        }

        /** The registered tint of that layer of the stack, or -1 for none. */
        public static int tint(ItemStack stack, int tintIndex) {
            ItemColor color = COLORS.get(stack.getItem());
            return color == null ? -1 : color.getColor(stack, tintIndex);
        }
    }
}
