/*
 * Decodes an encoded stream chunk by chunk and turns it into 48 kHz interleaved stereo. Subclasses
 * supply decode(), which returns blocks at their own rate and channel count. read() pulls blocks
 * on demand through load(), which copies each one into a reusable stereo buffer. read() then walks
 * that buffer with a fractional position, using linear interpolation between neighbouring frames.
 * The position, the previous frame and the step are kept between calls, so successive read() calls
 * continue the signal without a gap.
 */
package fr.syvalio.client.music;

import java.io.Closeable;
import java.io.IOException;

/**
 * Musique à partir d'un flux encodé (MP3 / OGG), décodée à la volée et
 * rééchantillonnée en 48 kHz stéréo, pour OpenAL (grand public) et l'envoi
 * Voice Chat (interlocuteurs).
 */
public abstract class AudioSource implements Closeable {

    /** Fréquence de sortie. **/
    public static final int RATE = 48000;

    /** Un bloc décodé : signal entrelacé avec sa fréquence d'origine. **/
    protected record Chunk(short[] samples, int length, int channels, int rate) {}

    /** Décode le prochain bloc. {@code null} à la fin du flux. **/
    protected abstract Chunk decode() throws IOException;

    public volatile String title;

    /**
     * Holds pendingLength frames of the current chunk as L,R pairs; the array only grows and is
     * reused from chunk to chunk.
     */
    private short[] pending = new short[0]; // stéréo entrelacé
    private int pendingLength;
    /**
     * pos is a fractional frame index into pending; step is source rate / 48000, so a 44.1 kHz
     * source gives 0.91875 and each source frame yields about 1.09 output frames.
     */
    private double pos;
    /**
     * Last frame of the previous chunk, used as the left neighbour when i is 0 so the seam between
     * chunks is interpolated too.
     */
    private int prevL, prevR;
    private double step = 1.0;
    private boolean ended;

    /** Remplit {@code out} en stéréo, 48 kHz. {@code -1} : fin. **/
    public final int read(short[] out) throws IOException {
        int written = 0;
        while (written < out.length) {
            // A new chunk is decoded only once pos has run past the current one; an empty chunk
            // just loops back and decodes again.
            if (pendingLength == 0 || pos >= pendingLength) {
                if (ended) break;
                Chunk c = decode();
                if (c == null) { ended = true; break; }
                load(c);
                continue;
            }
            // interpolation linéaire (les deux sources ne sont pas au même débit)
            int i = (int) pos;
            double f = pos - i;
            int l0 = i == 0 ? prevL : pending[(i - 1) * 2];
            int r0 = i == 0 ? prevR : pending[(i - 1) * 2 + 1];
            int l1 = pending[i * 2];
            int r1 = pending[i * 2 + 1];
            out[written++] = (short) (l0 + (l1 - l0) * f);
            out[written++] = (short) (r0 + (r1 - r0) * f);
            pos += step;
        }
        // The count is in shorts, not frames. -1 comes only when the stream has ended and nothing
        // was written in this call, so a last partial fill returns its size and the following call
        // returns -1.
        return written == 0 && ended ? -1 : written;
    }

    private void load(Chunk c) {
        if (pendingLength > 0) {
            prevL = pending[(pendingLength - 1) * 2];
            prevR = pending[(pendingLength - 1) * 2 + 1];
            // Carries the overshoot into the new chunk: pos 1024.3 over 1024 frames becomes 0.3.
            pos -= pendingLength;
        } else pos = 0;
        int frames = c.length() / c.channels();
        if (pending.length < frames * 2) pending = new short[frames * 2];
        for (int k = 0; k < frames; k++) {
            short l = c.samples()[k * c.channels()];
            // Mono is copied to both sides; channels past the second are ignored.
            short r = c.channels() > 1 ? c.samples()[k * c.channels() + 1] : l;
            pending[k * 2] = l;
            pending[k * 2 + 1] = r;
        }
        pendingLength = frames;
        step = c.rate() / (double) RATE;
        if (pos < 0) pos = 0;
    }
}
