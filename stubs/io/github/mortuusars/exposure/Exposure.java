/*
 * Stand-in for the Exposure mod's main class: its photograph item and the two data components a
 * photograph carries (its frame and its film type). The host calls register(modBus) with the other
 * mods' registrations so they are in the registries.
 */
package io.github.mortuusars.exposure;

import io.github.mortuusars.exposure.world.camera.ExposureType;
import io.github.mortuusars.exposure.world.camera.frame.Frame;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Exposure {
    public static final String ID = "exposure";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, ID);

    private static final DeferredHolder<Item, Item> PHOTOGRAPH =
            ITEMS.register("photograph", () -> new Item(new Item.Properties().stacksTo(1)));

    static {
        COMPONENTS.register("photograph_frame", () -> DataComponents.PHOTOGRAPH_FRAME);
        COMPONENTS.register("photograph_type", () -> DataComponents.PHOTOGRAPH_TYPE);
    }

    private Exposure() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
    }

    public static final class Items {
        public static final DeferredHolder<Item, Item> PHOTOGRAPH = Exposure.PHOTOGRAPH;

        private Items() {}
    }

    public static final class DataComponents {
        public static final DataComponentType<Frame> PHOTOGRAPH_FRAME = DataComponentType.<Frame>builder().build();
        public static final DataComponentType<ExposureType> PHOTOGRAPH_TYPE =
                DataComponentType.<ExposureType>builder().build();

        private DataComponents() {}
    }
}
