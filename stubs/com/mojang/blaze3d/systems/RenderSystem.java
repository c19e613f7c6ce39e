/*
 * Stand-in for Blaze3D's RenderSystem. There is no GPU here: state switches (blend, cull, scissor,
 * pixel store) are no-ops; the shader texture is remembered so BufferUploader can paint textured
 * quads into the frame image.
 */
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static ResourceLocation shaderTexture;

    public static void enableBlend() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void disableScissor() {
    }

    public static void pixelStore(int name, int value) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit == 0) shaderTexture = texture;
    }

    public static void setShader(Supplier<?> shader) {
    }

    public static ResourceLocation shaderTexture() {
        return shaderTexture;
    }
}
