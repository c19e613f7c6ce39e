/* Stand-in for the Exposure mod's ExposureData: a picture as palette indices, row by row, with the
 * palette's id and a tag saying what kind of picture it is and who made it when. */
package io.github.mortuusars.exposure.world.level.storage;

import io.github.mortuusars.exposure.world.camera.ExposureType;

import net.minecraft.resources.ResourceLocation;

public record ExposureData(int width, int height, byte[] pixels, ResourceLocation paletteId, Tag tag) {

    public record Tag(ExposureType type, String creator, long unixTimestamp, boolean fromFile, boolean printed) {
    }
}
