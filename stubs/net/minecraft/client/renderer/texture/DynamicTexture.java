/* Stand-in for Minecraft's DynamicTexture: a texture whose pixels are a NativeImage the code owns; drawing reads the pixels directly, so upload has nothing to send. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage next) {
        if (pixels != null && pixels != next) pixels.close();
        pixels = next;
    }

    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
