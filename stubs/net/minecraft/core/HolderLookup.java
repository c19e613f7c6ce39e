/* Stand-in for Minecraft's HolderLookup: a registry seen as a lookup of values by id; Provider is the registries handed along when saving and loading. */
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
        /** The value under id, or the registry's default value (null when it has none). */
        T getValue(ResourceLocation id);
    }

    /** The registries passed to save and load code (the server's registry access is one). */
    interface Provider {
    }
}
