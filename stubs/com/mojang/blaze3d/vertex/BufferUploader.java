/*
 * Stand-in for Blaze3D's BufferUploader: "draws" finished quads with the shader texture set in
 * RenderSystem by painting them, as axis-aligned textured rectangles, into the GuiGraphics that is
 * drawing the current frame (GuiGraphics.current). Outside a frame nothing is drawn.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        GuiGraphics g = GuiGraphics.current;
        if (g == null || mesh.mode() != VertexFormat.Mode.QUADS || RenderSystem.shaderTexture() == null) return;
        List<float[]> v = mesh.vertices();
        for (int i = 0; i + 3 < v.size(); i += 4) {
            float[] a = v.get(i), c = v.get(i + 2);
            g.quadInScreenSpace(RenderSystem.shaderTexture(), a[0], a[1], c[0], c[1], a[3], a[4], c[3], c[4]);
        }
    }
}
