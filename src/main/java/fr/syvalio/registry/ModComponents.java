/*
 * Registers one item data component named bindings, which holds a TabletBindings value. Its save
 * and network codecs both come from TabletBindings, so changing that type's fields changes what
 * stored items and synced stacks carry.
 */
package fr.syvalio.registry;

import fr.syvalio.data.TabletBindings;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModComponents {

    /**
     * BINDINGS resolves only if this register is attached to the mod event bus before
     * registration.
     */
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "syvalio");

    // Persistent, saved with the item and synced to the client.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TabletBindings>> BINDINGS =
            COMPONENTS.register("bindings", () -> DataComponentType.<TabletBindings>builder()
                    .persistent(TabletBindings.CODEC)
                    .networkSynchronized(TabletBindings.STREAM_CODEC)
                    .build());

    private ModComponents() {
    }
}
