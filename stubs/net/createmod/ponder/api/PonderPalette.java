/* Stand-in for Ponder's PonderPalette: the colours of scene outlines, as ARGB. */
package net.createmod.ponder.api;

public enum PonderPalette {
    WHITE(0xFFEEEEEE), RED(0xFFFF5D6C), BLUE(0xFF5F6CAF);

    private final int colour;

    PonderPalette(int colour) {
        this.colour = colour;
    }

    public int getColor() {
        return colour;
    }
}
