/* Stand-in for catnip's Pointing: the screen directions an overlay arrow points (up and down here). */
package net.createmod.catnip.math;

public enum Pointing {
    UP, DOWN
}
