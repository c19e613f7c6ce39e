/* Stand-in for the Exposure mod's server side: the repository of saved exposures. */
package io.github.mortuusars.exposure;

import io.github.mortuusars.exposure.world.level.storage.ExposureRepository;

public final class ExposureServer {
    private static final ExposureRepository REPOSITORY = new ExposureRepository();

    private ExposureServer() {}

    public static ExposureRepository exposureRepository() {
        return REPOSITORY;
    }
}
