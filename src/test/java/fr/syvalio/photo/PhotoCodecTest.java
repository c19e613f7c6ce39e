/*
 * Tests the photo rules of PhotoCodec: format recognition, content ids, fitting and encoding
 * within limits, and the checks of prepare and checkReceived. The limits are PocketConfig's
 * defaults, since no config is loaded: photos 1024 KB and 1280 px, GIFs 4096 KB, 800 px and 300
 * frames.
 */
package fr.syvalio.photo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PhotoCodecTest {

    /** An RGB image of random pixels, which compresses badly. */
    static BufferedImage noise(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The seed depends only on the size, so a given size always gives the same pixels and the
        // same encoded length, which the byte-limit checks rely on.
        Random r = new Random(w * 31L + h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, r.nextInt(0x1000000));
        return img;
    }

    static byte[] write(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, so a missing writer fails
        // here instead of yielding empty bytes.
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    /** A GIF of the given size with that many frames. */
    static byte[] gif(int w, int h, int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            // Writing a sequence produces one GIF with a frame for each writeToSequence call.
            writer.prepareWriteSequence(null);
            // A blank indexed image keeps every frame tiny, so frame-count tests do not also hit
            // the byte limit.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
            for (int i = 0; i < frames; i++) writer.writeToSequence(new IIOImage(img, null, null), null);
            writer.endWriteSequence();
        } finally {
            // The writer is disposed after the stream it wrote to is closed.
            writer.dispose();
        }
        return out.toByteArray();
    }

    static void refused(String key, Executable call) {
        IOException e = assertThrows(IOException.class, call);
        // Refusal messages begin with a translation key, so only the prefix is checked.
        assertTrue(e.getMessage().startsWith(key), e.getMessage());
    }

    @Test
    void gifSignatureIsRecognisedAndShortArraysAreSafe() {
        assertTrue(PhotoCodec.isGif("GIF89a".getBytes()));
        assertTrue(PhotoCodec.isGif("GIF87a...".getBytes()));
        // Fewer than six bytes gives false instead of an index error.
        assertFalse(PhotoCodec.isGif("GIF8".getBytes()));
        assertFalse(PhotoCodec.isGif(new byte[0]));
        // Only the 87a and 89a versions count as GIF.
        assertFalse(PhotoCodec.isGif("GIF88a".getBytes()));
    }

    @Test
    void idDependsOnlyOnTheBytes() {
        byte[] a = {1, 2, 3};
        assertEquals(PhotoCodec.idOf(a), PhotoCodec.idOf(a.clone()));
        assertNotEquals(PhotoCodec.idOf(a), PhotoCodec.idOf(new byte[] {1, 2, 4}));
        // Ids are 1 to 64 lowercase letters, digits or underscores.
        assertTrue(PhotoCodec.idOf(a).matches("[a-z0-9_]{1,64}"));
    }

    @Test
    void extensionFollowsTheFormat() throws IOException {
        // The extension is taken from the bytes; no file name is involved.
        assertEquals("png", PhotoCodec.extension(write(noise(4, 4), "png")));
        assertEquals("jpg", PhotoCodec.extension(write(noise(4, 4), "jpg")));
        assertEquals("gif", PhotoCodec.extension(gif(4, 4, 1)));
    }

    @Test
    void decodeFitsWithinTheSideAndRefusesBadData() throws IOException {
        // Fitting keeps the aspect ratio: 900×300 scaled by 300/900 gives 300×100.
        BufferedImage img = PhotoCodec.decode(write(noise(900, 300), "png"), 300);
        assertEquals(300, img.getWidth());
        assertEquals(100, img.getHeight());
        refused("syvalio.error", () -> PhotoCodec.decode(new byte[] {1, 2, 3, 4}, 300));
    }

    @Test
    void encodeStaysWithinTheByteBudget() throws IOException {
        // Noise compresses badly, so 800×600 cannot fit 60 000 bytes without the encoder shrinking
        // the image or lowering its quality.
        byte[] out = PhotoCodec.encode(noise(800, 600), 640, 60_000);
        assertTrue(out.length <= 60_000);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(out));
        assertTrue(Math.max(back.getWidth(), back.getHeight()) <= 640);
    }

    @Test
    void prepareFitsStillsAndKeepsThoseThatFit() throws IOException {
        byte[] small = write(noise(50, 40), "png");
        // A still that is already within the limits comes back byte for byte.
        assertArrayEquals(small, PhotoCodec.prepare(small));
        // A 2000-pixel width is cut down to the 1280-pixel side limit.
        BufferedImage big = ImageIO.read(new ByteArrayInputStream(PhotoCodec.prepare(write(noise(2000, 100), "png"))));
        assertEquals(1280, big.getWidth());
        refused("syvalio.error", () -> PhotoCodec.prepare("not an image".getBytes()));
    }

    @Test
    void prepareRefusesGifsPastTheirLimits() throws IOException {
        // Padding one GIF frame to 4096 KB plus one byte exceeds only the byte limit, so that is
        // the check that refuses it.
        byte[] heavy = Arrays.copyOf(gif(4, 4, 1), 4096 * 1024 + 1);
        refused("syvalio.error.gif_heavy", () -> PhotoCodec.prepare(heavy));
        refused("syvalio.error.gif_side", () -> PhotoCodec.prepare(gif(801, 10, 1)));
        refused("syvalio.error.gif_frames", () -> PhotoCodec.prepare(gif(2, 2, 301)));
        // 800 px and two frames are within the limits, so the GIF is returned unchanged.
        byte[] ok = gif(800, 10, 2);
        assertArrayEquals(ok, PhotoCodec.prepare(ok));
    }

    @Test
    void receivedPhotoMustMatchItsId() throws IOException {
        byte[] png = write(noise(20, 20), "png");
        // A matching id passes without an exception.
        PhotoCodec.checkReceived(PhotoCodec.idOf(png), png);
        refused("syvalio.error.id_mismatch", () -> PhotoCodec.checkReceived(PhotoCodec.idOf(new byte[] {9}), png));
    }

    @Test
    void receivedPhotoMustHaveAKnownFormat() throws IOException {
        // ImageIO can write BMP, but it is not one of the accepted formats.
        byte[] bmp = write(noise(20, 20), "bmp");
        refused("syvalio.error.unknown_format", () -> PhotoCodec.checkReceived(PhotoCodec.idOf(bmp), bmp));
    }

    @Test
    void receivedPhotoMustBeWithinTheLimitOfItsKind() throws IOException {
        byte[] heavy = write(noise(700, 700), "png");
        // 700×700 noise lies between the two byte limits, so it is refused as a still even though
        // it would fit a GIF.
        assertTrue(heavy.length > 1024 * 1024 && heavy.length < 4096 * 1024);
        refused("syvalio.error.photo_heavy", () -> PhotoCodec.checkReceived(PhotoCodec.idOf(heavy), heavy));
        byte[] heavyGif = Arrays.copyOf(gif(4, 4, 1), 4096 * 1024 + 1);
        refused("syvalio.error.gif_heavy", () -> PhotoCodec.checkReceived(PhotoCodec.idOf(heavyGif), heavyGif));
        // A GIF may weigh more than a still.
        byte[] gif = Arrays.copyOf(gif(10, 10, 3), 1024 * 1024 + 1);
        // The still limit does not apply to a GIF, so padding past 1024 KB is accepted.
        PhotoCodec.checkReceived(PhotoCodec.idOf(gif), gif);
    }

    @Test
    void receivedPhotoMustDecode() throws IOException {
        byte[] png = write(noise(20, 20), "png");
        byte[] cut = Arrays.copyOf(png, png.length / 2);
        // The id is computed from the cut bytes, so only the decode step can refuse them.
        refused("syvalio.error", () -> PhotoCodec.checkReceived(PhotoCodec.idOf(cut), cut));
    }
}
