/* Stand-in for Blaze3D's BufferBuilder: collects positioned, textured vertices in memory (no GPU buffer). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] last;

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        last = new float[] {x, y, z, 0, 0};
        vertices.add(last);
        return this;
    }

    /**
     * Colour and light are dropped here; Blaze3D writes them into the vertex, so only position and
     * UV reach MeshData.
     */
    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last[3] = u;
        last[4] = v;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, List.copyOf(vertices));
    }
}
