/* Stand-in for Simple Voice Chat's client-side "sound received" events: decoded 48 kHz mono PCM
 * that listeners may read or replace before it is played. EntitySound comes from an entity
 * channel; LocationalSound (a nearby speaker) and StaticSound (a group member) are never fired
 * here, as no player speaks into a microphone. */
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public abstract class ClientReceiveSoundEvent extends Event {
    private final UUID id;
    private short[] rawAudio;

    protected ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The channel (or speaker) id. */
    public UUID getId() {
        return id;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public void setRawAudio(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public static class EntitySound extends ClientReceiveSoundEvent {
        private final UUID entityId;

        public EntitySound(UUID id, UUID entityId, short[] rawAudio) {
            super(id, rawAudio);
            this.entityId = entityId;
        }

        public UUID getEntityId() {
            return entityId;
        }
    }

    public static class LocationalSound extends ClientReceiveSoundEvent {
        public LocationalSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    public static class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }
}
