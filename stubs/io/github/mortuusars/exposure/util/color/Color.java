/* Stand-in for the Exposure mod's Color: an opaque RGB colour. */
package io.github.mortuusars.exposure.util.color;

public record Color(int r, int g, int b) {
    public static Color rgb(int rgb) {
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }
}
