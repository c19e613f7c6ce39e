/* Stand-in for Minecraft's AbstractTexture: something the texture manager holds under a location. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
