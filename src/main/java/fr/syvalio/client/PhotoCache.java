/*
 * Decodes stored photos into dynamic textures and keeps them in a least-recently-used map bounded
 * by an estimated byte budget. get serves cached entries and advances GIF frames in place. For an
 * id not yet held, it asks PhotoTransfers for a missing file or reads the file in the background,
 * handing the decoded image to put through Minecraft.execute. put registers the texture, adds its
 * size and evicts the oldest entries, while drop and clear release textures and keep the byte
 * total in step. LOADING and BROKEN stop repeated reads of an id while one is running or after one
 * failed.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.NativeImage;

import fr.syvalio.SyvaLio;
import fr.syvalio.photo.GifReader;
import fr.syvalio.photo.PhotoCodec;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Les photos affichées, décodées une seule fois puis gardées en textures.
 *
 * <p>La mémoire est limitée en octets de texture : les photos les moins récemment utilisées
 * partent d'abord. Un GIF animé garde ses trames, et sa texture n'est réécrite que quand la
 * trame change.</p>
 */
public final class PhotoCache {

    /** Budget des textures gardées, en octets estimés. */
    private static final long MAX_BYTES = 192L << 20;

    /** Limite passée au décodage d'un GIF. */
    private static final long GIF_BYTES = 24L << 20;

    /** Plus grand côté d'une photo décodée. */
    private static final int MAX_SIDE = 1024;

    /** De quoi afficher l'image. */
    public record Entry(ResourceLocation texture, int width, int height) {}

    /** Ce qu'on tient pour une image : la texture, et pour un GIF ses trames et la trame affichée. */
    private record Held(Entry entry, DynamicTexture texture, GifReader.Animation gif, int[] shown, long bytes) {}

    // Par ordre d'usage : la plus ancienne est la première à partir.
    private static final LinkedHashMap<String, Held> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Ids being read in the background; an id leaves this set only in put, when marked broken, or
     * on clear, so get never starts a second read for it.
     */
    private static final Set<String> LOADING = new HashSet<>();
    /** Les photos qu'on n'a pas réussi à lire : on ne les redemande pas à chaque image qui passe. */
    private static final Set<String> BROKEN = new HashSet<>();
    /**
     * Sum of the bytes of every held entry: put adds, while drop, eviction and clear subtract.
     */
    private static long used;

    private PhotoCache() {}

    /**
     * La photo, ou {@code null} si elle n'est pas encore prête : elle est alors demandée ou lue en
     * fond. Un GIF avance à la trame du moment.
     */
    public static Entry get(String id) {
        // With access ordering, this lookup also moves the entry to the most recently used end.
        Held e = CACHE.get(id);
        if (e != null) {
            if (e.gif != null) animate(e);
            return e.entry;
        }
        // BROKEN ids stay unavailable until clear empties the set, and demo mode never loads
        // anything.
        if (ClientPhoneState.demo || BROKEN.contains(id) || LOADING.contains(id)) return null;
        if (!PhotoLibrary.has(id)) {
            // Absente du disque : on la demande.
            PhotoTransfers.want(id);
            return null;
        }
        LOADING.add(id);
        // The callback's results reach CACHE, LOADING and BROKEN only through Minecraft.execute.
        PhotoLibrary.read(id, bytes -> {
            try {
                if (bytes == null) throw new IOException("syvalio.error.unreadable_file");
                if (PhotoCodec.isGif(bytes)) {
                    GifReader.Animation gif = GifReader.decode(bytes, GIF_BYTES);
                    NativeImage img = new NativeImage(gif.width(), gif.height(), false);
                    // Frame 0 is drawn now, matching the initial shown value of 0, so animate
                    // redraws only once the frame changes.
                    draw(img, gif.frames().get(0));
                    Minecraft.getInstance().execute(() -> put(id, img, gif));
                } else {
                    NativeImage img = toNative(PhotoCodec.scale(PhotoCodec.decode(bytes, MAX_SIDE), MAX_SIDE));
                    Minecraft.getInstance().execute(() -> put(id, img, null));
                }
            } catch (IOException | RuntimeException | OutOfMemoryError ex) {
                // Un fichier illisible est noté comme tel, pour ne pas être relu sans fin.
                SyvaLio.LOGGER.warn("Photo {} illisible : {}", id, ex.toString());
                // OutOfMemoryError is caught too, so an oversized image is marked broken like any
                // other unreadable file.
                Minecraft.getInstance().execute(() -> {
                    LOADING.remove(id);
                    BROKEN.add(id);
                });
            }
        });
        return null;
    }

    private static void animate(Held e) {
        int f = e.gif.frameAt(System.currentTimeMillis());
        // shown is a one-element array because record fields are final; it holds the index of the
        // frame currently in the texture.
        if (f == e.shown[0]) return;
        e.shown[0] = f;
        NativeImage img = e.texture.getPixels();
        if (img == null) return;
        draw(img, e.gif.frames().get(f));
        // The whole texture is re-uploaded, but only when the frame index changed.
        e.texture.upload();
    }

    /** Copie une trame (ARGB, bord à bord) dans l'image — c'est la même taille. */
    private static void draw(NativeImage img, int[] argb) {
        // The frame is read in row-major order, so it must hold exactly width × height pixels.
        int w = img.getWidth();
        int h = img.getHeight();
        int i = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setPixelRGBA(x, y, abgr(argb[i++]));
    }

    private static int abgr(int c) {
        // Swaps the red and blue bytes and keeps alpha and green: 0xFF112233 becomes 0xFF332211.
        return (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16) & 0xFF;
    }

    /** Les pixels d'une image, dans l'ordre qu'attend une texture Minecraft. */
    static NativeImage toNative(BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        NativeImage img = new NativeImage(w, h, false);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            src.getRGB(0, y, w, 1, row, 0, w);
            // Alpha is forced opaque before the swap.
            for (int x = 0; x < w; x++) img.setPixelRGBA(x, y, abgr(row[x] | 0xFF000000));
        }
        return img;
    }

    /** Accueille une image déjà décodée. */
    public static void store(String id, NativeImage image) {
        put(id, image, null);
    }

    private static void put(String id, NativeImage image, GifReader.Animation gif) {
        LOADING.remove(id);
        // Dropping first releases any earlier texture for the id and subtracts its bytes, so
        // storing the same id twice does not count it twice.
        drop(id);
        // After lowercasing, characters outside a-z, 0-9 and _ become underscores, so AB-c gives
        // photo/ab_c.
        ResourceLocation rl = SyvaLio.id("photo/" + id.toLowerCase().replaceAll("[^a-z0-9_]", "_"));
        DynamicTexture tex = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(rl, tex);
        int w = image.getWidth();
        int h = image.getHeight();
        // The estimate is 4 bytes per pixel times 2, plus one for each GIF frame: a 512 × 512
        // still counts 2 MiB, and a 10-frame GIF of that size counts 12 MiB.
        long bytes = 4L * w * h * (gif == null ? 2 : 2 + gif.frames().size());
        CACHE.put(id, new Held(new Entry(rl, w, h), tex, gif, new int[1], bytes));
        used += bytes;

        // On se débarrasse des plus anciennes, jusqu'à tenir dans le budget, en gardant la
        // toute dernière même si elle le dépasse à elle seule.
        Iterator<Map.Entry<String, Held>> it = CACHE.entrySet().iterator();
        while (used > MAX_BYTES && it.hasNext()) {
            Map.Entry<String, Held> old = it.next();
            if (old.getKey().equals(id)) continue;
            Minecraft.getInstance().getTextureManager().release(old.getValue().entry.texture());
            used -= old.getValue().bytes;
            // Removing through the iterator keeps the running iteration valid.
            it.remove();
        }
    }

    /** Retire une photo du cache et libère sa texture. */
    static void drop(String id) {
        Held h = CACHE.remove(id);
        if (h == null) return;
        used -= h.bytes;
        Minecraft.getInstance().getTextureManager().release(h.entry.texture());
    }

    /** Vide tout le cache et libère ses textures. */
    public static void clear() {
        for (Held h : CACHE.values()) {
            Minecraft.getInstance().getTextureManager().release(h.entry.texture());
        }
        CACHE.clear();
        LOADING.clear();
        BROKEN.clear();
        // Clearing BROKEN lets previously unreadable photos be tried again.
        used = 0;
    }
}
