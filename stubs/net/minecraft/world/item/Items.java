/*
 * Stand-in for Minecraft's Items: the vanilla items the mod names, registered under minecraft ids
 * when the class loads (Bootstrap.bootStrap loads it at start). Air is the item of the empty
 * stack and of a block without an item.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item BRICKS = block("bricks", Blocks.BRICKS);
    public static final Item STONE_BRICKS = block("stone_bricks", Blocks.STONE_BRICKS);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block("spruce_planks", Blocks.SPRUCE_PLANKS);
    public static final Item IRON_BLOCK = block("iron_block", Blocks.IRON_BLOCK);
    public static final Item LANTERN = block("lantern", Blocks.LANTERN);
    public static final Item REDSTONE_LAMP = block("redstone_lamp", Blocks.REDSTONE_LAMP);
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));

    private Items() {}

    private static Item block(String name, Block block) {
        return register(name, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
