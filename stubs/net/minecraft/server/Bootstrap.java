/* Stand-in for Minecraft's Bootstrap: loads the vanilla blocks, items and creative tabs into their registries before mods register. */
package net.minecraft.server;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.defaultBlockState();
        Items.AIR.asItem();
        CreativeModeTabs.REDSTONE_BLOCKS.location();
    }
}
