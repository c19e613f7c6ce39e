/*
 * Decodes Ogg Vorbis for AudioSource using the STB Vorbis bindings that ship with LWJGL. The
 * constructor copies the whole file into a direct buffer, opens it in memory, and reads the
 * channel count and rate. decode() then pulls up to 4096 interleaved frames at a time into one
 * reused array. close() releases the native decoder.
 */
package fr.syvalio.client.music;

import static org.lwjgl.system.MemoryUtil.NULL;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;

/** OGG Vorbis décodé via STB Vorbis (fourni par LWJGL, aucune bibliothèque externe). **/
final class OggSource extends AudioSource {

    /**
     * Frames per decoded chunk, so at 48 kHz one chunk is about 85 ms.
     */
    private static final int FRAMES = 4096;

    private final ByteBuffer data; // garde la mémoire tant que l'ogg est ouvert
    private long handle;
    private final int channels;
    private final int rate;
    private final ShortBuffer pcm;
    private final short[] out;

    OggSource(byte[] bytes, String title) throws IOException {
        this.title = title;
        // STB reads from native memory, so the bytes are copied into a direct buffer.
        this.data = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            // On failure the handle is NULL and error holds STB's code, which goes into the
            // exception message.
            handle = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (handle == NULL) {
                throw new IOException("fichier Ogg illisible (" + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            // Clamped to 1 or 2; the decoder is then asked for that many channels, so wider files
            // are mixed or dropped to fit.
            channels = Math.max(1, Math.min(2, info.channels()));
            rate = info.sample_rate();
        }

        // Sized for FRAMES frames at the clamped channel count.
        pcm = BufferUtils.createShortBuffer(FRAMES * channels);
        out = new short[FRAMES * channels];
    }

    @Override
    protected Chunk decode() {
        if (handle == NULL) return null;
        pcm.clear();
        // The return value is frames per channel, not a count of shorts.
        int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                handle, channels, pcm);
        if (frames <= 0) return null;
        pcm.get(out, 0, frames * channels);
        // The same out array is returned each time; AudioSource.load() copies it before asking for
        // the next chunk.
        return new Chunk(out, frames * channels, channels, rate);
    }

    @Override
    public synchronized void close() {
        // Setting the handle to NULL makes a second close() harmless and makes decode() report end
        // of stream afterwards.
        if (handle != NULL) STBVorbis.stb_vorbis_close(handle);
        handle = NULL;
    }
}
