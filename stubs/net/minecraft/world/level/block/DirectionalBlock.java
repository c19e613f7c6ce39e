/* Stand-in for Minecraft's DirectionalBlock: a block facing one of six directions. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DirectionalBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    protected DirectionalBlock(Properties properties) {
        super(properties);
    }
}
