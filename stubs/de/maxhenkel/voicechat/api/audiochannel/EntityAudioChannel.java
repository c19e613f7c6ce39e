/* Stand-in for Simple Voice Chat's entity audio channel: Opus frames sent on it are heard by the
 * players within its distance of the entity who pass its filter. */
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.function.Predicate;

public interface EntityAudioChannel {
    void send(byte[] opus);

    /** Ends the current stream (receivers start decoding afresh). */
    void flush();

    boolean isClosed();

    void setCategory(String category);

    void setDistance(float distance);

    void setFilter(Predicate<ServerPlayer> filter);
}
