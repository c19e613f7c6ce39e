/*
 * Feeds AudioSource with MP3 frames decoded one at a time by JLayer. The stream is wrapped in a
 * Bitstream, and decode() reads one frame header and decodes it into a PCM chunk. Broken frames
 * are skipped up to a limit of consecutive failures, and close() releases both the bitstream and
 * the raw stream.
 */
package fr.syvalio.client.music;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** MP3 décodé à la volée par JLayer. **/
final class Mp3Source extends AudioSource {

    private final InputStream in;
    private final Bitstream bits;
    private final Decoder decoder = new Decoder();
    private int errors;

    Mp3Source(InputStream in, String title) {
        this.in = in;
        // 64 KiB of buffering between the file and the frame parser.
        this.bits = new Bitstream(new BufferedInputStream(in, 65536));
        this.title = title;
    }

    @Override
    protected Chunk decode() throws IOException {
        // Loops until one frame decodes, the stream ends, or the error limit is passed.
        for (;;) {
            try {
                Header h = bits.readFrame();
                if (h == null) return null;
                try {
                    SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bits);
                    // Reset after every good frame, so only consecutive failures count toward the
                    // limit of 20.
                    errors = 0;
                    // Channel count and frequency are read from the decoder after decoding, so
                    // they match this frame.
                    return new Chunk(out.getBuffer(), out.getBufferLength(),
                            decoder.getOutputChannels(), decoder.getOutputFrequency());
                } finally {
                    // Runs whether decoding succeeded or threw, so the next readFrame moves past
                    // this frame.
                    bits.closeFrame();
                }
            } catch (BitstreamException | DecoderException | ArrayIndexOutOfBoundsException e) {
                // quelques images cassées : on les saute, on n'abandonne qu'après plus de 20 de suite
                if (++errors > 20) throw new IOException("ce n'est pas du MP3 lisible", e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // A bitstream error is ignored so the raw stream below still gets closed.
        try { bits.close(); } catch (BitstreamException e) {}
        in.close();
    }
}
