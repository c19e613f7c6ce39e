/* Stand-in for the Exposure mod's ColorPalette: up to 256 colours a picture's pixels index. */
package io.github.mortuusars.exposure.data;

import io.github.mortuusars.exposure.util.color.Color;

import java.util.List;

public record ColorPalette(List<Color> colors) {
    /** The index of the nearest colour (squared RGB distance). */
    public int closestTo(Color c) {
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < colors.size(); i++) {
            Color p = colors.get(i);
            long dr = p.r() - c.r(), dg = p.g() - c.g(), db = p.b() - c.b();
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}
