/* Stand-in for Minecraft's Attributes: the vanilla attributes the mod reads. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> SNEAKING_SPEED =
            Holder.direct(new Attribute("attribute.name.player.sneaking_speed", 0.3));

    private Attributes() {}
}
