/*
 * Stand-in for NeoForge's RegisterColorHandlersEvent: Item is where a mod registers a tint function
 * per item. The host's item drawing applies no tints, so the functions are not kept.
 */
package net.neoforged.neoforge.client.event;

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

        public void register(ItemColor color, ItemLike... items) {
        }
    }
}
