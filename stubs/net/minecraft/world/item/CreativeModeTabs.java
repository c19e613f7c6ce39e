/*
 * Stand-in for Minecraft's CreativeModeTabs: the vanilla creative tabs the mod adds to, registered
 * (empty of vanilla items) when the class loads (Bootstrap.bootStrap loads it at start).
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks", "redstone");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", "tools");

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> register(String name, String title) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key.location(),
                CreativeModeTab.builder().title(Component.translatable("itemGroup." + title)).build());
        return key;
    }
}
