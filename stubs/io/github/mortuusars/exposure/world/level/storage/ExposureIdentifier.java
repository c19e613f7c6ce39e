/* Stand-in for the Exposure mod's ExposureIdentifier: names the saved exposure a frame shows. */
package io.github.mortuusars.exposure.world.level.storage;

public record ExposureIdentifier(String id) {
    public static ExposureIdentifier id(String id) {
        return new ExposureIdentifier(id);
    }
}
