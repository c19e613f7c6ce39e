/* Stand-in for Minecraft's MultiBufferSource: gives a vertex consumer per render type. There is no world renderer, so discard() drops what is written. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static MultiBufferSource discard() {
        VertexConsumer sink = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return this;
            }
        };
        return type -> sink;
    }
}
