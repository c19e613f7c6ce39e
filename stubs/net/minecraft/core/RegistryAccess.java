/* Stand-in for Minecraft's RegistryAccess: the registries a server or a network buffer works with (here always the built-in ones). */
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Access to the built-in registries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
