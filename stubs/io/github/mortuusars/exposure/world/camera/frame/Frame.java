/* Stand-in for the Exposure mod's Frame: one photograph's exposure id, film type, photographer and
 * extra data; built through the mutable form create() gives. */
package io.github.mortuusars.exposure.world.camera.frame;

import io.github.mortuusars.exposure.world.camera.ExposureType;
import io.github.mortuusars.exposure.world.level.storage.ExposureIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

public record Frame(ExposureIdentifier identifier, ExposureType type, Photographer photographer,
                    Map<String, Object> extraData) {
    /** When the picture was taken, in Unix seconds. */
    public static final Key<Long> TIMESTAMP = new Key<>("timestamp");

    public record Key<T>(String name) {
    }

    public static Mutable create() {
        return new Mutable();
    }

    public static final class Mutable {
        private ExposureIdentifier identifier;
        private ExposureType type;
        private Photographer photographer;
        private final Map<String, Object> extraData = new LinkedHashMap<>();

        public Mutable setIdentifier(ExposureIdentifier identifier) {
            this.identifier = identifier;
            return this;
        }

        public Mutable setType(ExposureType type) {
            this.type = type;
            return this;
        }

        public Mutable setPhotographer(Photographer photographer) {
            this.photographer = photographer;
            return this;
        }

        public <T> Mutable addExtraData(Key<T> key, T value) {
            extraData.put(key.name(), value);
            return this;
        }

        public Frame toImmutable() {
            return new Frame(identifier, type, photographer, Map.copyOf(extraData));
        }
    }
}
