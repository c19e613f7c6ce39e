/*
 * Streams the player's rendered view to the other people in the call and shows what they send
 * back. Each tick decides whether sending is allowed. At frame start a capture is scheduled at a
 * throttled rate, and the grab happens after the level or before the GUI. The pixels are scaled
 * and JPEG-encoded on one daemon worker, then sent and shown as the local preview on the game
 * thread. Incoming frames are decoded on the same worker into one reusable texture per sender. A
 * frame older than STALE_MS is no longer drawn, an empty frame means that camera was switched off,
 * and demo images never go stale.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.NativeImage;

import fr.syvalio.SyvaLio;
import fr.syvalio.network.Packets;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

/**
 * L'appel vidéo : capture de l'écran, encodage JPEG, envoi, et affichage des
 * images reçues de chaque participant.
 */
public final class VideoCall {

    /**
     * W×H is both the encoded frame size and the size of every decoded picture's texture, whatever
     * size the sender used.
     */
    public static final int W = 320;
    public static final int H = 180;
    /**
     * Base interval between captures; onFrameStart multiplies it by the number of started groups
     * of four parties.
     */
    static final long FRAME_MS = 100;

    public enum Mode {
        FRONT, REAR, OFF;
        String label() {
            return Tr.t("ui.video." + name().toLowerCase());
        }

        Mode next() {
            // Cycles FRONT → REAR → OFF → FRONT, the modulo wrapping the last value back to the
            // first.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Par défaut, laisse filer le plus détaillé ; on le dégrade si l'image grossit trop. */
    private static final float[] QUALITIES = {0.80f, 0.60f, 0.40f, 0.25f};

    /** Une image plus vieille que ça n'est plus affichée. */
    static final long STALE_MS = 2500;

    /**
     * Switched from outside through cycleMode; tick forces it back to OFF whenever no call is
     * active outside demo mode.
     */
    public static Mode mode = Mode.OFF;

    /** Encodage et décodage hors du thread du jeu. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SyvaLio video");
        // Daemon so queued encodes and decodes never keep the process alive; being
        // single-threaded, the executor runs them in submission order.
        t.setDaemon(true);
        return t;
    });
    /** Une seule image encodée à la fois. */
    private static final AtomicBoolean encoding = new AtomicBoolean();

    /**
     * Epoch milliseconds before which onFrameStart won't schedule another capture.
     */
    private static long nextCapture;
    /** Décidé en début d'image : faut-il capturer pendant ce rendu ? */
    private static boolean captureThisFrame;
    /**
     * The shouldSend result from the last tick; the encode callback reads it again so a frame
     * finished after sending stopped is dropped.
     */
    private static boolean sending;

    /** Les images reçues, une par participant. */
    private static final Map<UUID, Picture> remotes = new HashMap<>();
    /**
     * Preview of our own outgoing frames, decoded from the very bytes that were sent.
     */
    private static final Picture local = new Picture("video_local");

    /**
     * Counts every non-empty frame accepted by received, including ones that later fail to decode;
     * reset puts it back to zero.
     */
    public static int remoteFrames; // nombre d'images reçues

    private VideoCall() {
    }

    /** Vérité unique de « on est en appel ». */
    static boolean callActive() {
        return ClientPhoneState.call.state() == Packets.CALL_ACTIVE;
    }

    /**
     * On n'envoie qu'en appel, caméra allumée, avec la tablette ouverte ou un
     * téléphone en main.
     */
    private static boolean shouldSend() {
        Minecraft mc = Minecraft.getInstance();
        // Demo mode never sends, whatever the call state.
        return !ClientPhoneState.demo && callActive()
                && mode != Mode.OFF
                && mc.player != null
                && (mc.screen instanceof TabletScreen || phoneInHand());
    }

    /** Un téléphone est-il en main, hors de l'écran de la tablette ? */
    static boolean phoneInHand() {
        Minecraft mc = Minecraft.getInstance();
        // False while the tablet screen is open, so shouldSend treats the tablet and a held phone
        // as separate cases.
        if (mc.player != null && !(mc.screen instanceof TabletScreen)) {
            for (InteractionHand hand : InteractionHand.values())
                if (mc.player.getItemInHand(hand).getItem() instanceof fr.syvalio.item.PhoneItem)
                    return true;
        }
        return false;
    }

    /**
     * Le téléphone est-il dans la main du bras droit ou du gauche ?
     * -1 droite, 1 gauche.
     * Vaut 0 quand on ne sait pas (les deux mains, ou aucune).
     */
    static int phoneSide() {
        if (!phoneInHand()) return 0;
        LocalPlayer p = Minecraft.getInstance().player;
        boolean main = p.getMainHandItem().getItem() instanceof fr.syvalio.item.PhoneItem;
        boolean off  = p.getOffhandItem().getItem() instanceof fr.syvalio.item.PhoneItem;
        // phoneInHand already guarantees at least one phone, so equality here means both hands
        // hold one. Example: right-handed player, phone only in the off hand → main false, off
        // true, arm = LEFT → 1.
        if (main == off) return 0;
        HumanoidArm arm = main ? p.getMainArm() : p.getMainArm().getOpposite();
        return arm == HumanoidArm.RIGHT ? -1 : 1;
    }

    static boolean sending() {
        return sending;
    }

    /**
     * Chaque tick : quand l'envoi s'arrête en plein appel, une image vide prévient
     * les autres que la caméra est coupée. Hors appel, tout est remis à zéro.
     */
    static void tick() {
        boolean send = shouldSend();
        // Fires only on the tick where sending flips from true to false during an active call;
        // received on the other side treats the zero-length payload as camera off.
        if (sending && !send && callActive())
            Net.send(new Packets.VideoFrame(new byte[0]));
        sending = send;

        // Skipped in demo mode so the images set by demo() survive ticks without a real call.
        if (!callActive() && !ClientPhoneState.demo) {
            mode = Mode.OFF;
            reset();
        }
    }

    /** On raccroche : on oublie toutes les images. */
    static void reset() {
        // Early return keeps the per-tick call cheap once everything is already cleared.
        if (remoteFrames == 0 && remotes.isEmpty() && !local.has()) return;
        remoteFrames = 0;
        // Remote textures are unregistered and dropped, while the local picture is only cleared,
        // so its texture is kept for reuse.
        remotes.values().forEach(Picture::release);
        remotes.clear();
        local.clear();
    }

    /** Passe au mode suivant ; OFF efface l'aperçu local. */
    public static void cycleMode() {
        mode = mode.next();
        // clear only zeroes the timestamp, so the preview stops counting as fresh at once while
        // its texture stays.
        if (mode == Mode.OFF) local.clear();
    }

    // ──────────────────────────────────────────────────────────────────
    //  CAPTURE
    // ──────────────────────────────────────────────────────────────────

    /** Début d'image : décide si ce rendu sera capturé. */
    static void onFrameStart() {
        FrameGrab.poll();
        long now = System.currentTimeMillis();
        // Requiring no encode in flight and no busy grab means at most one frame is ever being
        // encoded.
        captureThisFrame = sending && now >= nextCapture
                && !encoding.get() && !FrameGrab.busy()
                && !PhotoCapture.isHiding();
        // Example: 0–4 parties give 100 ms, 5–8 give 200 ms, 9 give 300 ms; max keeps the interval
        // at 100 ms even with zero parties, where (0+3)/4 is 0.
        if (captureThisFrame) {
            // Cadence ralentie par tranche de quatre participants.
            nextCapture = now + FRAME_MS * Math.max(1, (ClientPhoneState.call.parties().size() + 3) / 4);
        }
    }

    /** Après le monde : capture ici, sauf avec un pack de shaders. */
    static void onAfterLevel() {
        // With a shader pack nothing is grabbed here, and captureThisFrame stays set so
        // onBeforeGui grabs instead.
        if (captureThisFrame && !ShaderPack.inUse()) grab();
    }

    /** Avant l'interface : capture si elle n'a pas encore eu lieu. */
    static void onBeforeGui() {
        // grab clears the flag, so a frame already taken in onAfterLevel is not taken twice.
        if (captureThisFrame) grab();
    }

    private static void grab() {
        // Cleared before starting so onBeforeGui can't launch a second grab for the same rendered
        // frame.
        captureThisFrame = false;
        // The second argument is phoneSide only when a shader pack is in use, 0 otherwise.
        FrameGrab.start(px -> {
            // Set before queuing; the finally below resets it on success or failure, reopening the
            // gate in onFrameStart.
            encoding.set(true);
            WORKER.execute(() -> {
                try {
                    byte[] jpeg = encode(px);
                    // Sending and the preview update are handed back to the game thread, which
                    // also owns sending and the textures.
                    Minecraft.getInstance().execute(() -> {
                        // On a pu arrêter l'envoi pendant l'encodage.
                        if (!sending) return;
                        Net.send(new Packets.VideoFrame(jpeg));
                        local.show(jpeg);
                    });
                } catch (IOException | RuntimeException e) {
                    SyvaLio.LOGGER.warn("[SyvaLio] image vidéo impossible : {}", e.toString());
                } finally {
                    encoding.set(false);
                }
            });
        }, ShaderPack.inUse() ? phoneSide() : 0);
    }

    /**
     * Réduit la capture 640×360 à W×H, puis encode en JPEG en baissant la
     * qualité jusqu'à tenir dans la taille permise.
     */
    static byte[] encode(int[] px) throws IOException {
        // Expects 640×360 packed RGB with a row stride of 640; a shorter array makes setRGB throw,
        // and grab's catch logs and drops the frame.
        BufferedImage mid = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        mid.setRGB(0, 0, 640, 360, px, 0, 640);

        BufferedImage small = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The bilinear draw halves each dimension, 640×360 down to 320×180.
        g.drawImage(mid, 0, 0, W, H, null);
        g.dispose();

        byte[] jpeg = null;
        // Tries 0.80, 0.60, 0.40, 0.25 in order and returns the first result of at most 32000
        // bytes; if even 0.25 is larger, the exception reports that last size.
        for (float q : QUALITIES) {
            jpeg = jpeg(small, q);
            if (jpeg.length <= 32000) return jpeg;
        }
        throw new IOException("image trop lourde (" + jpeg.length + " octets)");
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        // Takes the first registered JPEG writer; a fresh writer is used per attempt and disposed
        // in the finally.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // setCompressionQuality throws unless the mode is MODE_EXPLICIT, so this order is
            // required.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        // Read after the try block, because closing the cache stream flushes the remaining bytes
        // into out.
        return out.toByteArray();
    }

    // ──────────────────────────────────────────────────────────────────
    //  RÉCEPTION
    // ──────────────────────────────────────────────────────────────────

    static void received(fr.syvalio.network.Packets.VideoFrameOut p) {
        // Frames arriving outside an active call are dropped without creating a picture.
        if (!callActive()) return;
        // N'affichez pas l'image de quelqu'un qui n'a pas rejoint l'appel.
        if (ClientPhoneState.call.parties().stream()
                .noneMatch(x -> x.joined() && x.uuid().equals(p.from()))) return;

        // The entry is created even for an empty frame, so remoteOff can report a sender whose
        // only frame was the camera-off signal.
        Picture pic = picture(p.from());
        // off stays true until the next non-empty frame from the same sender.
        pic.off = p.jpeg().length == 0;
        // clear bumps pending, so a decode still running for this sender is discarded when it
        // finishes.
        if (pic.off) { pic.clear(); return; }
        remoteFrames++;
        pic.show(p.jpeg());
    }

    private static Picture picture(UUID who) {
        // One picture and texture id per sender, created on first frame and reused for all later
        // ones.
        return remotes.computeIfAbsent(who, k -> new Picture("video_" + k.toString().replace("-", "")));
    }

    /** Dessine l'image reçue si elle est récente ; sinon rien. */
    static boolean drawRemote(GuiGraphics g, UUID who, int x, int y, int w, int h) {
        Picture pic = remotes.get(who);
        // False when the sender is unknown, stale or without pixels, leaving the caller to draw
        // something else.
        return pic != null && pic.fresh() && pic.draw(g, x, y, w, h);
    }

    /** Le participant a coupé sa caméra. */
    static boolean remoteOff(UUID who) {
        Picture pic = remotes.get(who);
        return pic != null && pic.off;
    }

    static boolean drawLocal(GuiGraphics g, int x, int y, int w, int h) {
        // Checks mode first so the preview disappears as soon as the camera is cycled to OFF.
        return mode != Mode.OFF && local.fresh() && local.draw(g, x, y, w, h);
    }

    /** La texture de l'image reçue, ou null si elle n'est pas disponible. */
    static net.minecraft.resources.ResourceLocation remoteTexture(UUID who) {
        Picture pic = remotes.get(who);
        // Callers binding the id themselves get null when the texture has no pixels, matching
        // draw's own check.
        return pic != null && pic.fresh() && pic.texture.getPixels() != null ? pic.id : null;
    }

    /** La texture de l'aperçu local, ou null si elle n'est pas disponible. */
    static net.minecraft.resources.ResourceLocation localTexture() {
        return mode != Mode.OFF && local.fresh() && local.texture.getPixels() != null ? local.id : null;
    }

    // ──────────────────────────────────────────────────────────────────
    //  MODE DÉMO — images locales, sans réseau.
    // ──────────────────────────────────────────────────────────────────

    /** Pose une image fixe pour l'interlocuteur et pour l'aperçu local. */
    static void demo(UUID who, com.mojang.blaze3d.platform.NativeImage remoteImg,
                     com.mojang.blaze3d.platform.NativeImage localImg) {
        // Shares the entry used by received, so a real frame from that sender would replace the
        // demo image.
        Picture remote = picture(who);
        remote.set(remoteImg);
        // at = Long.MAX_VALUE >> 1 makes now − at negative, so fresh() stays true until clear()
        // sets at back to 0.
        local.set(localImg);
        // Immortel : la démo ne s'éteint pas.
        local.at = remote.at = Long.MAX_VALUE >> 1;
    }

    /** Pose une image fixe pour un interlocuteur de la démo. */
    static void demoRemote(UUID who, com.mojang.blaze3d.platform.NativeImage img) {
        Picture remote = picture(who);
        remote.set(img);
        // Same never-stale timestamp as in demo, applied to this one sender only.
        remote.at = Long.MAX_VALUE >> 1;
    }

    // ──────────────────────────────────────────────────────────────────
    //  L'IMAGE EN VRAM
    // ──────────────────────────────────────────────────────────────────

    /**
     * Une image vidéo : décodée en arrière-plan, puis écrite dans une seule
     * texture réutilisée d'une image à l'autre.
     */
    private static final class Picture {
        /**
         * Registered with the texture manager on the first set and released in release.
         */
        final net.minecraft.resources.ResourceLocation id;
        DynamicTexture texture;
        /**
         * Milliseconds when the image was last set; 0 after clear, which makes fresh false.
         */
        long at;

        // Numéro de la dernière image demandée : une image décodée qui n'est plus
        // la dernière est jetée.
        int pending;

        boolean off;

        Picture(String name) {
            this.id = fr.syvalio.SyvaLio.id(name);
        }

        boolean has() {
            // True from the first set until release; clear alone keeps it true, which is why
            // reset's early return checks local.has.
            return texture != null;
        }

        boolean draw(GuiGraphics g, int x, int y, int w, int h) {
            // The texture can lose its pixels, so draw reports false and lets the caller fall
            // back.
            NativeImage px = texture.getPixels();
            if (px == null) return false;
            // Blits the whole texture, stretched into the w×h rectangle.
            g.blit(id, x, y, w, h, 0, 0, px.getWidth(), px.getHeight(), px.getWidth(), px.getHeight());
            return true;
        }

        boolean fresh() {
            // Example: at = 1000 ms → fresh until the clock reaches 3499 ms.
            return texture != null && (System.currentTimeMillis() - at) < STALE_MS;
        }

        /** Décode le JPEG hors du thread du jeu, puis l'envoie dans la texture. */
        void show(byte[] jpeg) {
            // The ticket taken here is compared with pending when decoding ends; any later show or
            // clear increments pending and orphans this result. Example: show takes 5, clear makes
            // pending 6, decode finishes, 5 ≠ 6, image closed.
            int ticket = ++pending;
            WORKER.execute(() -> {
                try {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
                    // ImageIO.read returns null for data no reader recognises; the frame is then
                    // dropped silently.
                    if (img == null) return;

                    // Mise à l'échelle W×H au plus proche, et passage en ABGR pour NativeImage.
                    int iw = img.getWidth(), ih = img.getHeight();
                    int[] px = img.getRGB(0, 0, iw, ih, null, 0, iw);
                    NativeImage n = new NativeImage(W, H, false);
                    for (int y = 0; y < H; y++)
                        for (int x = 0; x < W; x++) {
                            // Integer division picks the nearest source pixel: a 320×180 source is
                            // copied as is, a 640×360 one keeps every other pixel (x = 10 → sx =
                            // 20).
                            int sy = y * ih / H, sx = x * iw / W;
                            int rgb = px[sy * iw + sx];
                            // Swaps the red and blue bytes and forces full alpha: 0xRRGGBB becomes
                            // 0xFFBBGGRR, the order setPixelRGBA stores.
                            n.setPixelRGBA(x, y, 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF));
                        }

                    // The ticket check runs on the game thread, the same thread where show and
                    // clear change pending.
                    Minecraft.getInstance().execute(() -> {
                        // Une image plus récente est déjà demandée : celle-ci vient trop tard.
                        if (ticket != pending) { n.close(); return; }
                        set(n);
                    });
                } catch (IOException | RuntimeException e) {
                    // A failed decode leaves the previous image, which stops being drawn once it
                    // goes stale.
                    SyvaLio.LOGGER.warn("[SyvaLio] image vidéo illisible : {}", e.toString());
                }
            });
        }

        void set(NativeImage n) {
            if (texture == null) {
                // The first image becomes the texture's pixels directly and the texture is
                // registered under id.
                texture = new DynamicTexture(n);
                texture.setFilter(true, false); // lissé, sans mipmap
                Minecraft.getInstance().getTextureManager().register(id, texture);
            } else {
                // À taille constante, l'image se copie dans celle déjà en place :
                // aucune texture neuve. Sinon setPixels() adopte la nouvelle image
                // et l'ancienne est libérée.
                NativeImage old = texture.getPixels();
                // Same size: pixels are copied into the existing image and the new one is closed
                // at once. Otherwise the texture adopts the new image and the old one is closed.
                if (old != null && old.getWidth() == n.getWidth() && old.getHeight() == n.getHeight()) {
                    old.copyFrom(n);
                    n.close();
                } else {
                    texture.setPixels(n);
                    if (old != null) old.close();
                }
                // Re-uploaded after either branch so the GPU copy matches the new pixels.
                texture.upload();
            }
            // Any set, demo ones included, marks the picture fresh; the demo methods then
            // overwrite at.
            at = System.currentTimeMillis();
        }

        void clear() {
            pending++; // une image en cours de décodage ne doit pas revenir
            // at = 0 makes fresh false immediately while the texture stays for the next frame.
            at = 0;
        }

        void release() {
            clear();
            // Unregisters the texture and drops it, so the next set creates and registers a new
            // one.
            if (texture != null) Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
    }
}
