/* Stand-in for Simple Voice Chat's Opus encoder (the work is Concentus's). */
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    /** Encodes one 960-sample (20 ms, 48 kHz, mono) frame. */
    byte[] encode(short[] pcm);

    boolean isClosed();
}
