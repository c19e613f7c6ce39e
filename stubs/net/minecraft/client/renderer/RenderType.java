/* Stand-in for Minecraft's RenderType: names how in-world geometry is drawn (text with a texture, text background). */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType TEXT_BACKGROUND = new RenderType("text_background", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
