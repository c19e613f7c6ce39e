/* Stand-in for Minecraft's MultiBufferSource: gives a vertex consumer per render type (there is no world renderer). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
