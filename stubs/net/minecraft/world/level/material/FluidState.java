/* Stand-in for Minecraft's FluidState: the fluid at a position (empty unless a liquid block is there). */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(new Fluid());

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }
}
