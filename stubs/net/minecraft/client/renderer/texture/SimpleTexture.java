/* Stand-in for Minecraft's SimpleTexture: an image read once from a resource (assets/<ns>/<path>). */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SimpleTexture extends AbstractTexture {
    final NativeImage image;

    SimpleTexture(NativeImage image) {
        this.image = image;
    }
}
