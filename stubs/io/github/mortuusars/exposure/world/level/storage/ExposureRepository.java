/* Stand-in for the Exposure mod's exposure repository: exposures saved by id, kept in memory (nothing here
 * reads them back). */
package io.github.mortuusars.exposure.world.level.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExposureRepository {
    private final Map<String, ExposureData> exposures = new ConcurrentHashMap<>();

    public void save(String id, ExposureData data) {
        exposures.put(id, data);
    }
}
