/*
 * Stand-in for Minecraft's Blocks: the vanilla blocks the mod names (air, the ponder lamp, and
 * the building blocks its schematic sample prices) and water (a diver's depth is measured in it),
 * registered under minecraft ids when the class loads (Bootstrap.bootStrap loads it at start).
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6F)));
    public static final Block BRICKS = register("bricks", new Block(BlockBehaviour.Properties.of().strength(2F, 6F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6F)));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2F, 3F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(2F, 3F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().strength(5F, 6F)));
    public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(new Fluid(FluidTags.WATER), BlockBehaviour.Properties.of().noOcclusion()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(BlockBehaviour.Properties.of().strength(0.3F)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
