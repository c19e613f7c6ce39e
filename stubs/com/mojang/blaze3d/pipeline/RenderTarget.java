/* Stand-in for Blaze3D's RenderTarget: a framebuffer's size and id (no GPU object behind it). */
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId = -1;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
