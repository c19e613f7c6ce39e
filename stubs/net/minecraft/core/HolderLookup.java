/* Stand-in for Minecraft's HolderLookup: finding registry entries by key; Provider hands out the lookups of the built-in registries. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        /** The value under id, or the registry's default value (null when it has none). */
        T getValue(ResourceLocation id);
    }

    /** Anything that can hand out registry lookups (the server's registry access is one). */
    interface Provider {
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            @SuppressWarnings("unchecked")
            Registry<T> r = (Registry<T>) BuiltInRegistries.registryOf((ResourceKey) key);
            if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
            return r.asLookup();
        }

        /** A provider over the built-in registries. */
        static Provider builtIn() {
            return new Provider() {
            };
        }
    }
}
