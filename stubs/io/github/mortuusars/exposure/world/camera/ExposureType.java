/* Stand-in for the Exposure mod's film types. */
package io.github.mortuusars.exposure.world.camera;

public enum ExposureType {
    COLOR, BLACK_AND_WHITE
}
