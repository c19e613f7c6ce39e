/*
 * Server-side photo helpers, all static. isValidId is the one rule for what a photo id may be,
 * used on both sides before an id becomes a file name. Photos kept on the server by older versions
 * sit in <world>/syvalio_photos/<id>.<png|jpg|gif> and are only read, never written. Print uploads
 * arrive in chunks and are put together here, one upload per player, strictly in order. sanitize,
 * fit and toPng turn images from the network or from the Camera mod into clean PNGs. Nothing here
 * touches client-only types, so a client can load the class for isValidId.
 */
package fr.syvalio.server;

import fr.syvalio.PocketConfig;
import fr.syvalio.photo.PhotoCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Photo ids, older server-kept photos, print uploads and PNG clean-up. */
public final class PhotoStore {

    /**
     * Lower-case letters, digits, '_' and '-', 1 to 64 characters: the hex ids of idOf and the
     * older UUID-style ids. No dot, slash or backslash, so an id never names a path outside its
     * folder.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,64}");
    /** Folder of the world where older versions kept the photos sent through the server. */
    static final String LEGACY_FOLDER = "syvalio_photos";
    /** Extensions an older photo may have, tried in this order. */
    private static final String[] LEGACY_EXTENSIONS = {"png", "jpg", "gif"};
    /** An older photo is served in one PhotoData packet, whose reader takes at most this many bytes. */
    static final int LEGACY_MAX_BYTES = 700_000;

    /** Chunk size the client cuts uploads into. */
    static final int CHUNK_BYTES = 30_000;
    /** A print copy is encoded within this many bytes by the client, so no upload is larger. */
    static final int UPLOAD_MAX_BYTES = 600_000;
    /** Chunks of the largest upload, 600000 / 30000; with chunks of at most 30000 bytes this bounds its size. */
    static final int UPLOAD_MAX_CHUNKS = UPLOAD_MAX_BYTES / CHUNK_BYTES;

    /** One print upload being put together: its id, announced chunk count and bytes so far. */
    private static final class Upload {
        final String id;
        final int total;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int next;

        Upload(String id, int total) {
            this.id = id;
            this.total = total;
        }
    }

    private static final Map<UUID, Upload> uploads = new HashMap<>();

    private PhotoStore() {}

    /** Every idOf output and the older ids; nothing that could leave a folder as a file name. */
    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** Whether an older version kept this photo in the world folder. */
    public static boolean isLegacy(MinecraftServer server, String id) {
        return legacyFile(server, id) != null;
    }

    /** The bytes of an older photo, empty when there is none or it cannot be read. */
    public static Optional<byte[]> load(MinecraftServer server, String id) {
        Path file = legacyFile(server, id);
        if (file == null) return Optional.empty();
        try {
            // A file too large for one PhotoData packet is not served at all.
            if (Files.size(file) > LEGACY_MAX_BYTES) return Optional.empty();
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** The older photo's file, or null; an invalid id is never turned into a path. */
    private static Path legacyFile(MinecraftServer server, String id) {
        if (!isValidId(id)) return null;
        Path folder = server.getWorldPath(LevelResource.ROOT).resolve(LEGACY_FOLDER);
        for (String ext : LEGACY_EXTENSIONS) {
            Path file = folder.resolve(id + "." + ext);
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    /**
     * Decodes the image and encodes it again as PNG, within the photo side, so only pixels go on:
     * no metadata, no trailing data, no second format.
     */
    public static byte[] sanitize(byte[] image) throws IOException {
        return toPng(PhotoCodec.decode(image, PocketConfig.maxPhotoSide()));
    }

    /**
     * Adds one chunk of a player's print upload; returns the whole upload once its last chunk is
     * in, null before. Chunk 0 starts a new upload. A chunk out of order, of another id, with a
     * changed or impossible total (more than UPLOAD_MAX_CHUNKS), empty or larger than a chunk
     * drops the upload.
     */
    public static byte[] acceptChunk(UUID player, String id, int index, int total, byte[] data) {
        if (index == 0) uploads.remove(player);
        Upload up = uploads.get(player);
        boolean ok = isValidId(id) && total >= 1 && total <= UPLOAD_MAX_CHUNKS
                && data != null && data.length >= 1 && data.length <= CHUNK_BYTES;
        if (ok && index == 0) {
            up = new Upload(id, total);
        } else {
            ok = ok && up != null && up.id.equals(id) && up.total == total && index == up.next;
        }
        if (!ok) {
            uploads.remove(player);
            return null;
        }
        up.bytes.writeBytes(data);
        up.next++;
        if (up.next < up.total) {
            uploads.put(player, up);
            return null;
        }
        uploads.remove(player);
        return up.bytes.toByteArray();
    }

    /** Drops the player's unfinished upload (at logout). */
    public static void forget(UUID player) {
        uploads.remove(player);
    }

    /** Drops every unfinished upload (at server stop). */
    public static void clearUploads() {
        uploads.clear();
    }

    /**
     * The image shrunk to fit within maxW by maxH, keeping its proportions; never enlarged, so a
     * smaller image is returned as is.
     */
    public static BufferedImage fit(BufferedImage image, int maxW, int maxH) {
        double f = Math.min((double) maxW / image.getWidth(), (double) maxH / image.getHeight());
        if (f >= 1) return image;
        // Scaling the longer side to its bound by PhotoCodec.scale gives the same proportions.
        int side = (int) Math.floor(Math.max(image.getWidth(), image.getHeight()) * f);
        return PhotoCodec.scale(image, Math.max(1, side));
    }

    /** The image as PNG bytes. */
    public static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("syvalio.error.unreadable_image");
        return out.toByteArray();
    }
}
