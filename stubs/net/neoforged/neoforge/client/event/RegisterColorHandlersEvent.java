/*
 * Stand-in for NeoForge's RegisterColorHandlersEvent: Item collects a tint function per item; the
 * host keeps the event and asks getColor(stack, tintIndex) when it draws an item.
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

        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) colors.put(item.asItem(), color);
        }

        public int getColor(ItemStack stack, int tintIndex) {
            ItemColor color = colors.get(stack.getItem());
            return color == null ? -1 : color.getColor(stack, tintIndex);
        }
    }
}
