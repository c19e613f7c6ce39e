/* Stand-in for Blaze3D's MeshData: the finished vertices of one BufferBuilder (x, y, z, u, v each). */
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(VertexFormat.Mode mode, List<float[]> vertices) {
}
