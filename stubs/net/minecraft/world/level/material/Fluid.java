/* Stand-in for Minecraft's Fluid: a kind of fluid, named only by the fluid tags it is in. */
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
