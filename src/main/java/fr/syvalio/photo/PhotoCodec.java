/*
 * Image rules shared by both sides: recognising a format from its first bytes, the content id of a
 * photo, decoding a still fitted within a side, encoding within a byte budget, and the checks a
 * photo passes before it leaves (prepare) or after it arrives (checkReceived). Stills are PNG or
 * JPEG and may be shrunk; GIFs are never re-encoded, only measured against the GIF limits of
 * PocketConfig. Every refusal is an IOException whose message is a syvalio.error.* key, with its
 * arguments after '|' characters, so the client can translate it. Uses only java.* and the mod's
 * config, so the server and the client load it alike.
 */
package fr.syvalio.photo;

import fr.syvalio.PocketConfig;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** Formats, ids, decoding, encoding and size limits of photos. */
public final class PhotoCodec {

    /** JPEG qualities tried in turn when a PNG is too heavy. */
    private static final float[] QUALITIES = {0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f};
    /** Each further try shrinks the image to this share of its side. */
    private static final double SHRINK = 0.75;
    /** Below this side encode gives up rather than send a thumbnail. */
    private static final int MIN_SIDE = 32;

    private PhotoCodec() {}

    /** Starts with "GIF87a" or "GIF89a"; false for arrays shorter than that. */
    public static boolean isGif(byte[] bytes) {
        return bytes != null && bytes.length >= 6
                && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8'
                && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a';
    }

    /** The eight-byte PNG signature. */
    static boolean isPng(byte[] bytes) {
        return bytes != null && bytes.length >= 8
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == 0x0D && bytes[5] == 0x0A && bytes[6] == 0x1A && bytes[7] == 0x0A;
    }

    /** A JPEG starts with the SOI marker FF D8 followed by another marker. */
    static boolean isJpeg(byte[] bytes) {
        return bytes != null && bytes.length >= 3
                && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF;
    }

    /**
     * The photo's id: the SHA-256 of its bytes in lower-case hex, 64 characters. The same bytes
     * give the same id on every side, so a receiver can check what it got against the id it asked
     * for.
     */
    public static String idOf(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** The file extension for these bytes: "gif", "jpg", or "png" for everything else. */
    public static String extension(byte[] bytes) {
        if (isGif(bytes)) return "gif";
        return isJpeg(bytes) ? "jpg" : "png";
    }

    /**
     * Decodes the first image of the bytes, fitted within maxSide. A large image is read
     * subsampled, so it is never held at full size.
     */
    public static BufferedImage decode(byte[] bytes, int maxSide) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            ImageReader reader = reader(in);
            try {
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                if (w <= 0 || h <= 0) throw new IOException("syvalio.error.unreadable_image");
                ImageReadParam param = reader.getDefaultReadParam();
                // The step is rounded down, so the subsampled image is still at least maxSide and
                // scale brings it down exactly: 5000 wide into 1280 reads every third pixel.
                int step = Math.max(1, Math.max(w, h) / Math.max(1, maxSide));
                param.setSourceSubsampling(step, step, 0, 0);
                return scale(reader.read(0, param), maxSide);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Broken data can make the image readers throw, unchecked exceptions included.
            throw unreadable(e);
        }
    }

    /** The image fitted within maxSide, keeping its proportions; a smaller image is returned as is. */
    public static BufferedImage scale(BufferedImage image, int maxSide) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (Math.max(w, h) <= maxSide) return image;
        double f = (double) maxSide / Math.max(w, h);
        return resize(image, Math.max(1, (int) Math.round(w * f)), Math.max(1, (int) Math.round(h * f)));
    }

    /**
     * Encodes the image fitted within maxSide in at most maxBytes: PNG when it fits, else JPEG at
     * falling quality, shrinking the image while even the lowest quality is too heavy.
     */
    public static byte[] encode(BufferedImage image, int maxSide, int maxBytes) throws IOException {
        BufferedImage img = scale(image, maxSide);
        byte[] png = png(img);
        if (png.length <= maxBytes) return png;
        // JPEG has no alpha channel, so the image is flattened first.
        BufferedImage rgb = opaque(img);
        while (true) {
            for (float q : QUALITIES) {
                byte[] jpg = jpeg(rgb, q);
                if (jpg.length <= maxBytes) return jpg;
            }
            int side = (int) (Math.max(rgb.getWidth(), rgb.getHeight()) * SHRINK);
            if (side < MIN_SIDE) throw new IOException("syvalio.error.photo_heavy|" + maxBytes / 1024);
            rgb = scale(rgb, side);
        }
    }

    /**
     * Makes a file sendable. A GIF is refused past the GIF limits and otherwise kept byte for
     * byte. A still is kept as is when it is a PNG or JPEG within the photo limits, and is
     * otherwise re-encoded within them.
     */
    public static byte[] prepare(byte[] bytes) throws IOException {
        if (isGif(bytes)) {
            checkGif(bytes);
            return bytes;
        }
        int side = PocketConfig.maxPhotoSide();
        int max = PocketConfig.maxPhotoBytes();
        // Decoding first refuses unreadable data, whatever its size.
        BufferedImage image = decode(bytes, side);
        int[] size = size(bytes);
        if ((isPng(bytes) || isJpeg(bytes)) && bytes.length <= max && Math.max(size[0], size[1]) <= side) {
            return bytes;
        }
        return encode(image, side, max);
    }

    /**
     * Checks a finished download: its id must be its content id, its format PNG, JPEG or GIF, its
     * weight within the limit of its kind, and it must decode. The GIF side and frame limits are
     * left to prepare, on the sending side.
     */
    public static void checkReceived(String id, byte[] bytes) throws IOException {
        if (!idOf(bytes).equals(id)) throw new IOException("syvalio.error.id_mismatch");
        boolean gif = isGif(bytes);
        if (!gif && !isPng(bytes) && !isJpeg(bytes)) throw new IOException("syvalio.error.unknown_format");
        int max = gif ? PocketConfig.maxGifBytes() : PocketConfig.maxPhotoBytes();
        if (bytes.length > max) throw new IOException((gif ? "syvalio.error.gif_heavy|" : "syvalio.error.photo_heavy|") + max / 1024);
        decode(bytes, gif ? PocketConfig.maxGifSide() : PocketConfig.maxPhotoSide());
    }

    /** Refuses a GIF past the configured weight, side or frame count; side and frames apply only here. */
    private static void checkGif(byte[] gif) throws IOException {
        int max = PocketConfig.maxGifBytes();
        // The weight first: a heavy GIF is refused before its frames are counted.
        if (gif.length > max) throw new IOException("syvalio.error.gif_heavy|" + max / 1024);
        GifReader.Info info;
        try {
            info = GifReader.info(gif);
        } catch (IOException e) {
            throw new IOException("syvalio.error.unreadable_image", e);
        }
        int side = PocketConfig.maxGifSide();
        if (Math.max(info.width(), info.height()) > side) throw new IOException("syvalio.error.gif_side|" + side);
        int frames = PocketConfig.maxGifFrames();
        if (info.frames() > frames) throw new IOException("syvalio.error.gif_frames|" + frames);
    }

    /** Width and height of the first image, read from the header without decoding the pixels. */
    private static int[] size(byte[] bytes) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            ImageReader reader = reader(in);
            try {
                reader.setInput(in, true, true);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw unreadable(e);
        }
    }

    /** The failure as a translatable refusal; one of ours already carries its key. */
    private static IOException unreadable(Exception e) {
        if (e instanceof IOException io && io.getMessage() != null && io.getMessage().startsWith("syvalio.")) return io;
        return new IOException("syvalio.error.unreadable_image", e);
    }

    /** The first installed reader that recognises the stream. */
    private static ImageReader reader(ImageInputStream in) throws IOException {
        if (in == null) throw new IOException("syvalio.error.unreadable_image");
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) throw new IOException("syvalio.error.unknown_format");
        return readers.next();
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h,
                src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** The image on an opaque RGB canvas; transparent pixels come out black. */
    private static BufferedImage opaque(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("syvalio.error.unreadable_image");
        return out.toByteArray();
    }

    private static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
