/* Stand-in for Minecraft's Mth: float maths helpers. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float PI = (float) Math.PI;

    /**
     * Exact Math.sin here; Minecraft's reads a table.
     */
    public static float sin(float a) {
        return (float) Math.sin(a);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }
}
