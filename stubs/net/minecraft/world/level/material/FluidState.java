/* Stand-in for Minecraft's FluidState: the fluid at a position (levels here hold none, so always empty). */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean is(TagKey<Fluid> tag) {
        return false;
    }
}
