/*
 * Turns GIF bytes into full-screen ARGB snapshots with per-frame delays in milliseconds and a
 * total duration, which Animation.frameAt uses for looping playback. decode first calls info to
 * check the header and count frames, then picks one scale so all decoded frames fit the byte
 * budget. It reads each frame subsampled by an integer step, draws it onto one shared canvas,
 * captures the canvas, applies the frame's disposal, and resizes each capture to the target size.
 * Malformed input, including runtime errors thrown by ImageIO, is reported as IOException.
 */
package fr.syvalio.photo;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Decodes GIFs into downscaled ARGB frame lists with timings. The screen size is read from the header before
 *  decoding, oversized frames are rejected, frames are budget-scaled, disposal methods honored. */
public final class GifReader {

    public record Info(int width, int height, int frames) {}

    /**
     * Each frame is a row-major array of width times height ARGB ints, and delays[i] belongs to
     * frames[i].
     */
    public record Animation(int width, int height, List<int[]> frames, int[] delays, int duration) {
        /** The frame to show at the given animation clock (ms). */
        public int frameAt(long time) {
            // With delays {100, 200} and duration 300, time 350 wraps to 50 and gives frame 0,
            // while time 250 leaves 150 after frame 0 and gives frame 1. max(1, ...) keeps the
            // modulus from being zero.
            long t = Math.floorMod(time, Math.max(1, duration));
            for (int i = 0; i < delays.length; i++) {
                t -= delays[i];
                if (t < 0) return i;
            }
            // Reached only if the delays add up to less than duration.
            return delays.length - 1;
        }
    }

    private GifReader() {}

    /** Logical screen dimensions from the header, plus the frame count. */
    public static Info info(byte[] gif) throws IOException {
        // At least 10 bytes are needed because the screen size is read from bytes 6 to 9.
        if (!PhotoCodec.isGif(gif) || gif.length < 10) throw new IOException("GIF illisible");
        int width = screenWidth(gif);
        int height = screenHeight(gif);
        if (width <= 0 || height <= 0) throw new IOException("GIF illisible");
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try {
                reader.setInput(in);
                // Passing true makes the reader walk the whole stream, so the count is exact.
                int frames = reader.getNumImages(true);
                if (frames <= 0) throw new IOException("GIF vide");
                return new Info(width, height, frames);
            } finally {
                reader.dispose();
            }
        } catch (RuntimeException e) {
            throw new IOException("GIF illisible");
        }
    }

    private static int screenWidth(byte[] gif) {
        // Little-endian 16-bit value: the bytes 0x40 and 0x01 give 320.
        return (gif[6] & 0xFF) | ((gif[7] & 0xFF) << 8);
    }

    private static int screenHeight(byte[] gif) {
        return (gif[8] & 0xFF) | ((gif[9] & 0xFF) << 8);
    }

    /** Composite all frames onto the logical screen, honoring disposal, downscaled uniformly to the decoded-RAM budget. */
    public static Animation decode(byte[] gif, long maxBytes) throws IOException {
        Info info = info(gif);
        int w = info.width(), h = info.height();
        // Scaling by the square root shrinks the area by the needed ratio. For 200×200 with 100
        // frames, the full size is 16,000,000 bytes; a 4,000,000 budget gives sqrt(0.25) = 0.5, so
        // the target is 100×100. The scale is capped at 1, so images are never enlarged.
        double scale = Math.min(1.0, Math.sqrt(maxBytes / (4.0 * w * h * info.frames())));
        int dw = Math.max(1, (int) (w * scale));
        int dh = Math.max(1, (int) (h * scale));
        // step is the integer subsampling factor. With w = 300 and scale 0.4, dw is 120 but step
        // is ceil(2.5) = 3, so the canvas is 100 wide and pixels() stretches it to 120.
        int step = Math.max(1, (int) Math.ceil(1.0 / scale));
        int cw = Math.max(1, Math.ceilDiv(w, step));
        int ch = Math.max(1, Math.ceilDiv(h, step));
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try {
                reader.setInput(in);
                ImageReadParam param = reader.getDefaultReadParam();
                // Only every step-th pixel is read, so a frame is never decoded at full size.
                param.setSourceSubsampling(step, step, 0, 0);
                // The canvas persists across frames, so each frame is drawn over what earlier
                // frames left.
                BufferedImage canvas = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
                List<int[]> frames = new ArrayList<>();
                int[] delays = new int[info.frames()];
                int duration = 0;
                for (int i = 0; i < info.frames(); i++) {
                    // Without a GraphicControlExtension, the delay is 10 hundredths of a second
                    // and disposal is "none".
                    int left = 0, top = 0, delay = 10;
                    String disposal = "none";
                    IIOMetadata meta = reader.getImageMetadata(i);
                    for (Node n = meta.getAsTree("javax_imageio_gif_image_1.0").getFirstChild(); n != null; n = n.getNextSibling()) {
                        NamedNodeMap attrs = n.getAttributes();
                        if (n.getNodeName().equals("ImageDescriptor")) {
                            left = Integer.parseInt(attrs.getNamedItem("imageLeftPosition").getNodeValue());
                            top = Integer.parseInt(attrs.getNamedItem("imageTopPosition").getNodeValue());
                        } else if (n.getNodeName().equals("GraphicControlExtension")) {
                            delay = Integer.parseInt(attrs.getNamedItem("delayTime").getNodeValue());
                            disposal = attrs.getNamedItem("disposalMethod").getNodeValue();
                        }
                    }
                    // A frame more than twice the logical screen in either dimension is refused
                    // before it is read.
                    if (reader.getWidth(i) > w * 2 || reader.getHeight(i) > h * 2) throw new IOException("GIF illisible");
                    BufferedImage frame = reader.read(i, param);
                    // The snapshot is taken before drawing, so restoreToPrevious returns the
                    // canvas to its state before this frame.
                    BufferedImage before = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    Graphics2D graphics = canvas.createGraphics();
                    // Offsets are divided by step to match the subsampled canvas, with truncation:
                    // left 7 with step 3 gives 2.
                    graphics.drawImage(frame, left / step, top / step, null);
                    // The capture happens after drawing but before disposal, so disposal only
                    // affects what later frames are drawn over.
                    frames.add(pixels(canvas, dw, dh));
                    if (disposal.equals("restoreToBackgroundColor")) {
                        graphics.setComposite(AlphaComposite.Clear);
                        // The frame's area is cleared to fully transparent, using the subsampled
                        // frame's size.
                        graphics.fillRect(left / step, top / step, frame.getWidth(), frame.getHeight());
                    }
                    graphics.dispose();
                    // Swapping in the earlier snapshot discards this frame's drawing for later
                    // frames.
                    if (before != null) canvas = before;
                    // GIF delays are in hundredths of a second: 5 becomes 50 ms, and 0 or 1 become
                    // 100 ms.
                    delays[i] = delay <= 1 ? 100 : delay * 10;
                    duration += delays[i];
                }
                return new Animation(dw, dh, frames, delays, duration);
            } finally {
                reader.dispose();
            }
        } catch (RuntimeException e) {
            throw new IOException("GIF illisible");
        }
    }

    /**
     * Used only to snapshot the canvas for restoreToPrevious.
     */
    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = out.createGraphics();
        graphics.drawImage(src, 0, 0, null);
        graphics.dispose();
        return out;
    }

    private static int[] pixels(BufferedImage src, int w, int h) {
        BufferedImage img = src;
        // Resizes with bilinear interpolation only when the canvas size differs from the target;
        // otherwise the canvas is read directly.
        if (src.getWidth() != w || src.getHeight() != h) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = img.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(src, 0, 0, w, h, null);
            graphics.dispose();
        }
        return img.getRGB(0, 0, w, h, null, 0, w);
    }
}
