/*
 * Stand-in for the Camera mod's main class: its "camera:image" item (a printed photo) and the data
 * component holding the photo's ImageData, and its item tag "camera:image_paper" (what its printer
 * takes; here plain paper). The host calls register(modBus) with the other mods' registrations so
 * the item is in the item registry.
 */
package de.maxhenkel.camera;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemTagFiles;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Main {
    public static final String MODID = "camera";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, MODID);

    public static final DeferredHolder<Item, Item> IMAGE =
            ITEMS.register("image", () -> new Item(new Item.Properties().stacksTo(1)));
    /** The photo an image item shows (kept in memory with the stack, not saved). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ImageData>> IMAGE_DATA =
            COMPONENTS.register("image_data", () -> DataComponentType.<ImageData>builder().build());

    private Main() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        ItemTagFiles.define(ResourceLocation.fromNamespaceAndPath(MODID, "image_paper"),
                ResourceLocation.withDefaultNamespace("paper"));
    }
}
