/*
 * Stand-in for Simple Voice Chat's client audio output: what the local client receives (after the
 * plugins' listeners had their say) is played through OpenAL, one streaming source per channel or
 * speaker, as 48 kHz mono 16-bit buffers queued behind each other. Without an OpenAL context (no
 * sound device, as in tests) nothing is played.
 */
package de.maxhenkel.voicechat;

import java.nio.ShortBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;

public final class ClientAudio {
    private static final Map<UUID, Integer> SOURCES = new ConcurrentHashMap<>();

    private ClientAudio() {}

    /** Queues one received frame on the source of its channel (or speaker). */
    public static synchronized void play(UUID id, short[] pcm) {
        if (pcm == null || pcm.length == 0) return;
        try {
            AL.getCapabilities();
        } catch (IllegalStateException noContext) {
            return;
        }
        int source = SOURCES.computeIfAbsent(id, k -> {
            int s = AL10.alGenSources();
            AL10.alSourcei(s, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            return s;
        });
        for (int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED); done > 0; done--)
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
        int buffer = AL10.alGenBuffers();
        ShortBuffer data = BufferUtils.createShortBuffer(pcm.length).put(pcm).flip();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, 48000);
        AL10.alSourceQueueBuffers(source, buffer);
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) AL10.alSourcePlay(source);
    }
}
