/*
 * Takes an in-game photo over several frames. request stores the area and hides the GUI, and
 * onFrameEnd waits two frames before reading the screen. develop then crops and encodes on the
 * PhotoLibrary IO executor and sends the id to the server. The encoded bytes wait in pending until
 * keep is called with the same id, which saves them. Only one capture runs at a time, and only the
 * latest encoded photo waits for an answer.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.NativeImage;

import fr.syvalio.SyvaLio;
import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;
import fr.syvalio.photo.PhotoCodec;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Prendre une photo : l'interface est cachée quelques images, l'écran est capturé, recadré et
 * encodé en fond, puis la photo est annoncée au serveur. Elle n'est gardée qu'une fois acceptée.
 */
public final class PhotoCapture {
    /** Images restant avant la capture ; {@code -1} hors capture. */
    private static int framesLeft = -1;

    /** Valeur de {@code hideGui} à remettre après la capture. */
    private static boolean previousHideGui;

    /** La zone à capturer, dans les coordonnées de l'écran entier. */
    private static int x, y, w, h;

    private PhotoCapture() {}

    /** Demande la capture de la zone donnée ; ignoré si une capture est déjà en cours. */
    public static void request(int px, int py, int pw, int ph) {
        // A request made while framesLeft is 0 or more is dropped, so the first area and the saved
        // hideGui value stay intact.
        if (framesLeft >= 0) return;

        Minecraft mc = Minecraft.getInstance();
        x = px; y = py; w = pw; h = ph;
        previousHideGui = mc.options.hideGui;
        mc.options.hideGui = true;
        // onFrameEnd returns on its first two calls and captures on the third.
        framesLeft = 2;
    }

    /** Vrai pendant la capture, tant que l'interface est cachée. */
    public static boolean isHiding() {
        return framesLeft >= 0;
    }

    /** Appelé à chaque fin d'image : capture l'écran une fois les images d'attente passées. */
    public static void onFrameEnd() {
        if (framesLeft < 0) return;
        // Post-decrement: 2 becomes 1 and returns, 1 becomes 0 and returns, and 0 fails the test
        // and falls through.
        if (framesLeft-- > 0) return;

        Minecraft mc = Minecraft.getInstance();
        mc.options.hideGui = previousHideGui;
        // Reset before the screenshot, so a thrown exception still ends the capture.
        framesLeft = -1;
        int rx = x, ry = y, rw = w, rh = h;
        try {
            NativeImage full = Screenshot.takeScreenshot(mc.getMainRenderTarget());
            develop(full, rx, ry, rw, rh);
        } catch (RuntimeException e) {
            SyvaLio.LOGGER.error("Photo impossible", e);
            ClientPhoneState.notice(Tr.t("notice.photo_failed", Tr.msg(e)));
        }
    }

    /** On recadre, en clampant : ce qui dépasserait de l'écran est simplement coupé. */
    private static BufferedImage crop(NativeImage full, int x, int y, int w, int h) {
        // The start is clamped inside the screen and the size to what remains, with at least 1 ×
        // 1. On a 1920-wide screen, x = 1900 with w = 100 gives 20 columns, while a negative x
        // starts at 0 with the full width.
        int cx = Math.max(0, Math.min(x, full.getWidth() - 1));
        int cy = Math.max(0, Math.min(y, full.getHeight() - 1));
        int cw = Math.max(1, Math.min(w, full.getWidth() - cx));
        int ch = Math.max(1, Math.min(h, full.getHeight() - cy));

        BufferedImage crop = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[cw];
        for (int i = 0; i < ch; i++) {
            // NativeImage est en ABGR, BufferedImage en RGB : on échange rouge et bleu.
            for (int j = 0; j < cw; j++) {
                int abgr = full.getPixelRGBA(cx + j, cy + i);
                int r = abgr & 0xFF, g = abgr >> 8 & 0xFF, b = abgr >> 16 & 0xFF;
                // Alpha is dropped because the target is TYPE_INT_RGB.
                row[j] = (r << 16) | (g << 8) | b;
            }
            crop.setRGB(0, i, cw, 1, row, 0, cw);
        }
        return crop;
    }

    /** La photo annoncée au serveur, en attente de sa réponse. */
    private static String pendingId = "";
    /**
     * Holds one photo only: a new capture replaces one the server has not answered yet.
     */
    private static byte[] pending;

    /** Recadre et encode en fond, puis annonce la photo au serveur. */
    private static void develop(NativeImage full, int x, int y, int w, int h) {
        PhotoLibrary.IO.execute(() -> {
            // try-with-resources closes the full screenshot on the IO thread once encoding ends or
            // fails.
            try (NativeImage image = full) {
                byte[] photo = PhotoCodec.encode(crop(full, x, y, w, h),
                        PocketConfig.maxPhotoSide(), PocketConfig.maxPhotoBytes());
                String id = PhotoCodec.idOf(photo);

                Minecraft.getInstance().execute(() -> {
                    // On ne conserve la photo qu'après que le serveur l'a acceptée.
                    pendingId = id;
                    pending = photo;
                    Net.send(new Packets.TakePhoto(id));
                });
            } catch (IOException | RuntimeException e) {
                SyvaLio.LOGGER.error("Photo impossible", e);
                Minecraft.getInstance().execute(() -> {
                    ClientPhoneState.notice(Tr.t("notice.photo_failed", Tr.msg(e)));
                });
            }
        });
    }

    /** Garde la photo en attente si c'est celle-là : vrai si elle a été enregistrée. */
    static boolean keep(String id) {
        // Ids other than the pending one are ignored, and pending is cleared after saving, so the
        // same id a second time returns false.
        if (pending == null || !id.equals(pendingId)) return false;
        PhotoLibrary.save(pending);
        pending = null;
        return true;
    }
}
