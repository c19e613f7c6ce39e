/* Stand-in for the Exposure mod's Photographer: who took a frame. */
package io.github.mortuusars.exposure.world.camera.frame;

import io.github.mortuusars.exposure.world.entity.CameraHolder;

public record Photographer(CameraHolder holder) {
}
