/* Stand-in for Blaze3D's VertexFormat: only its name and the primitive modes are used. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices join into primitives. */
    public enum Mode {
        QUADS, TRIANGLES, LINES
    }
}
