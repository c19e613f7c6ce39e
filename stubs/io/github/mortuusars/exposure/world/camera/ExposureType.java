/* Stand-in for the Exposure mod's film types (colour film only here). */
package io.github.mortuusars.exposure.world.camera;

public enum ExposureType {
    COLOR
}
