/* Stand-in for Minecraft's PlayerSkin: the skin texture of a player and its model. */
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    /** Arm width of the player model. */
    public enum Model {
        SLIM, WIDE
    }
}
