/*
 * Converts PNG bytes into a photograph item that is backed by a saved exposure. print decodes the
 * image and crops and scales it through cropSquare. It then maps every pixel to an index in the
 * registry's default colour palette, all before it returns. The returned supplier carries only the
 * finished size, the index array and the palette id into photograph. photograph saves the exposure
 * under a prefixed id and builds a frame that points at that same id, so the stack it hands out
 * refers to data just saved.
 */
package fr.syvalio.compat;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.ExposureServer;
import io.github.mortuusars.exposure.data.ColorPalettes;
import io.github.mortuusars.exposure.util.color.Color;
import io.github.mortuusars.exposure.world.camera.ExposureType;
import io.github.mortuusars.exposure.world.camera.frame.Frame;
import io.github.mortuusars.exposure.world.camera.frame.Photographer;
import io.github.mortuusars.exposure.world.entity.CameraHolder;
import io.github.mortuusars.exposure.world.level.storage.ExposureData;
import io.github.mortuusars.exposure.world.level.storage.ExposureIdentifier;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Turns a picture into an Exposure print: the image is cropped to a centred square, reduced [java.awt]
 * to a small grid of colours from Exposure's default palette, saved as an exposure through its
 * repository, and wrapped in a "photograph" item stack.
 */
public final class ExposureCompat {
    /**
     * Upper bound on the square's edge in pixels: a 1000x600 source becomes 240x240, while a
     * 100x80 source stays 80x80 because cropSquare never scales up.
     */
    private static final int SIDE = 240;

    private ExposureCompat() {
    }

    /**
     * Decodes the PNG and converts it immediately, so that an unreadable image fails here with an
     * IOException rather than when the supplier is finally called.
     */
    public static Supplier<ItemStack> print(ServerPlayer player, String photoId, byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        // ImageIO.read returns null when no installed reader accepts the bytes, which turns a bad
        // image into the declared IOException.
        if (img == null) throw new IOException("syvalio.error.unreadable_image");
        BufferedImage square = cropSquare(img, SIDE);
        var holder = ColorPalettes.getDefault(player.server.registryAccess());
        var palette = holder.value();
        // Falls back to the DEFAULT key's location when the holder carries no key, so the saved
        // exposure always names a palette.
        var paletteId = holder.unwrapKey().map(k -> k.location()).orElse(ColorPalettes.DEFAULT.location());
        int w = square.getWidth();
        int h = square.getHeight();
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Alpha is masked off so only RGB is matched; cropSquare has already drawn onto an
                // opaque TYPE_INT_RGB image.
                int rgb = square.getRGB(x, y) & 0xFFFFFF;
                // Row-major layout: pixel (x, y) lands at y * w + x, and the palette index is
                // stored narrowed to a byte.
                pixels[y * w + x] = (byte) palette.closestTo(Color.rgb(rgb));
            }
        // The lambda captures the converted array, so calling the supplier later does no image
        // work and no longer needs the decoded image.
        return () -> photograph(player, photoId, w, h, pixels, paletteId);
    }

    /** Saves the exposure and returns the print. Runs when the supplier is called. */
    private static ItemStack photograph(ServerPlayer player, String photoId, int w, int h, byte[] pixels,
                                        ResourceLocation paletteId) {
        // The same prefixed id is used for the repository save and for the frame identifier, so a
        // repeated photoId yields the same exposure id.
        String exposureId = "syvalio_" + photoId;
        var data = new ExposureData(
                w, h, pixels, paletteId,
                new ExposureData.Tag(ExposureType.COLOR, player.getScoreboardName(),
                        System.currentTimeMillis() / 1000L, false, true));
        ExposureServer.exposureRepository().save(exposureId, data);

        var frame = Frame.create()
                .setIdentifier(ExposureIdentifier.id(exposureId))
                .setType(ExposureType.COLOR)
                .addExtraData(Frame.TIMESTAMP, System.currentTimeMillis() / 1000L);
        // A photographer is attached only when the player object also implements CameraHolder;
        // otherwise the frame carries none.
        if (player instanceof CameraHolder holder) {
            frame.setPhotographer(new Photographer(holder));
        }
        var stack = new ItemStack(Exposure.Items.PHOTOGRAPH.get());
        // The builder is frozen with toImmutable before being stored in the component.
        stack.set(Exposure.DataComponents.PHOTOGRAPH_FRAME, frame.toImmutable());
        stack.set(Exposure.DataComponents.PHOTOGRAPH_TYPE, ExposureType.COLOR);
        return stack;
    }

    /** Cuts the largest centred square out of [src] and scales it to at most [side]. */
    private static BufferedImage cropSquare(BufferedImage src, int side) {
        // s is the shorter side, and the centred s-by-s window is scaled into out by out.
        int s = Math.min(src.getWidth(), src.getHeight());
        int out = Math.min(side, s);
        BufferedImage dst = new BufferedImage(out, out, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        // Bilinear interpolation is applied while downscaling the window, rather than the default
        // rendering hint.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centring offsets: for 1000x600, s = 600, sx = 200, sy = 0, so source columns 200 to 800
        // and rows 0 to 600 are drawn.
        int sx = (src.getWidth() - s) / 2;
        int sy = (src.getHeight() - s) / 2;
        g.drawImage(src, 0, 0, out, out, sx, sy, sx + s, sy + s, null);
        // Releases the graphics context once drawing is done; dst itself stays usable.
        g.dispose();
        return dst;
    }
}
