/* Stand-in for Ponder's PonderPalette: the colours of scene outlines (named only: nothing is drawn). */
package net.createmod.ponder.api;

public enum PonderPalette {
    WHITE, RED, BLUE
}
