/* Stand-in for the Exposure mod's CameraHolder: an entity that can hold a camera. */
package io.github.mortuusars.exposure.world.entity;

public interface CameraHolder {
}
