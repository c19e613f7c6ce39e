/* Stand-in for Minecraft's TextureAtlasSprite: a region (u0..u1, v0..v1 from 0 to 1) of a texture. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Takes its UV bounds as given; Minecraft's sprite gets them from its place in a stitched atlas.
 */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final float u0, v0, u1, v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, float u0, float v0, float u1, float v1) {
        this.atlasLocation = atlasLocation;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
