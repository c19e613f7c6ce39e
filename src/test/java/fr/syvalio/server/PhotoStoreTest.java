/*
 * Tests the rules of PhotoStore that keep the server safe: which ids may become file names, and
 * how print uploads are put together chunk by chunk (order, announced total, chunk size), plus
 * the fitting used for Camera mod photos.
 */
package fr.syvalio.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvalio.photo.PhotoCodec;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls PhotoStore's static methods directly, without the host: isValidId on many ids, isLegacy
 * and load against a temporary world folder, acceptChunk over many chunk sequences, and fit on
 * blank images. acceptChunk gives null until an upload's last chunk arrives, and then the whole
 * byte array. Uploads live in static state shared by all tests, so each test ends with
 * clearUploads. The survives helper turns "was the upload dropped" into true or false by trying to
 * finish a two-chunk upload after a bad chunk.
 */
class PhotoStoreTest {

    /**
     * One random player id for the whole class; tests that need a second uploader make their own.
     */
    static final UUID PLAYER = UUID.randomUUID();
    /**
     * A content id made by PhotoCodec.idOf, used wherever a valid id is needed.
     */
    static final String ID = PhotoCodec.idOf(new byte[] {42});

    static byte[] bytes(int n, int fill) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) fill);
        return b;
    }

    @AfterEach
    void clear() {
        PhotoStore.clearUploads();
    }

    @Test
    void contentIdsAndOlderIdsAreValid() {
        assertTrue(PhotoStore.isValidId(PhotoCodec.idOf(new byte[0])));
        assertTrue(PhotoStore.isValidId(PhotoCodec.idOf(bytes(1000, 7))));
        assertTrue(PhotoStore.isValidId(UUID.randomUUID().toString()));
    }

    @Test
    void idsThatCouldLeaveTheFolderAreRefused() {
        // Covers separators and dot segments, an extension, a drive prefix, uppercase, a space, a
        // NUL and a 65-character id.
        for (String id : new String[] {null, "", ".", "..", "../x", "a/b", "a\\b", "x.png", "C:x", "A1",
                "a b", "a\0b", "a".repeat(65)}) {
            assertFalse(PhotoStore.isValidId(id), String.valueOf(id));
        }
    }

    @Test
    void olderPhotosAreReadOnlyFromTheirWorldFolder(@TempDir Path world) throws IOException {
        // The world folder is world/ under the temp dir, so secret.png sits beside the legacy
        // folder, one step up from it.
        MinecraftServer server = new MinecraftServer(world.resolve("world"));
        Path folder = Files.createDirectories(world.resolve("world").resolve(PhotoStore.LEGACY_FOLDER));
        Files.write(folder.resolve(ID + ".png"), bytes(5, 1));
        // One byte over LEGACY_MAX_BYTES, so load refuses it although its name is a valid id.
        Files.write(folder.resolve("big.png"), bytes(PhotoStore.LEGACY_MAX_BYTES + 1, 1));
        Files.write(world.resolve("world").resolve("secret.png"), bytes(5, 2));
        assertTrue(PhotoStore.isLegacy(server, ID));
        assertArrayEquals(bytes(5, 1), PhotoStore.load(server, ID).orElseThrow());
        assertFalse(PhotoStore.isLegacy(server, PhotoCodec.idOf(new byte[] {1})));
        assertFalse(PhotoStore.isLegacy(server, "../secret"));
        assertTrue(PhotoStore.load(server, "../secret").isEmpty());
        // Too large for the one packet that serves it.
        assertTrue(PhotoStore.load(server, "big").isEmpty());
    }

    @Test
    void chunksInOrderGiveTheWholeUpload() {
        // 30000 + 30000 + 5 = 60005 bytes; the fill values 1, 2 and 3 at offsets 0, 30000 and
        // 60004 show the chunks are joined in index order.
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 0, 3, bytes(30_000, 1)));
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 1, 3, bytes(30_000, 2)));
        byte[] done = PhotoStore.acceptChunk(PLAYER, ID, 2, 3, bytes(5, 3));
        assertEquals(60_005, done.length);
        assertEquals(1, done[0]);
        assertEquals(2, done[30_000]);
        assertEquals(3, done[60_004]);
        // Once complete the upload is gone: its last chunk again is not a new upload.
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 2, 3, bytes(5, 3)));
    }

    /**
     * Starts a two-chunk upload, sends the bad chunk, and tells whether the upload survived: a
     * good chunk 1 completes a surviving upload and gives null once it was dropped.
     */
    static boolean survives(int index, int total, String id, byte[] data) {
        // Chunk 0 of 2 starts the upload; the bad chunk must give null either way, and only a
        // surviving upload is completed by the good chunk 1.
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 0, 2, bytes(10, 1)));
        assertNull(PhotoStore.acceptChunk(PLAYER, id, index, total, data));
        return PhotoStore.acceptChunk(PLAYER, ID, 1, 2, bytes(10, 1)) != null;
    }

    @Test
    void wrongIndexIsRefused() {
        // Index 2 is past the last index 1 of a two-chunk upload; -1 is below 0.
        assertFalse(survives(2, 2, ID, bytes(10, 1)));
        assertFalse(survives(-1, 2, ID, bytes(10, 1)));
        // Without chunk 0 nothing starts.
        assertNull(PhotoStore.acceptChunk(UUID.randomUUID(), ID, 1, 2, bytes(10, 1)));
    }

    @Test
    void wrongTotalOrIdIsRefused() {
        assertFalse(survives(1, 3, ID, bytes(10, 1)));
        assertFalse(survives(1, 2, PhotoCodec.idOf(new byte[] {1}), bytes(10, 1)));
        // A total of 0 is refused even for chunk 0.
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 0, 0, bytes(10, 1)));
        // More chunks than the largest print copy needs (600000 / 30000 = 20) is never completed.
        for (int i = 0; i < 21; i++) assertNull(PhotoStore.acceptChunk(PLAYER, ID, i, 21, bytes(10, 1)));
        // With total 1 a good chunk 0 completes at once, as the last test shows, so null here
        // means the id ../x was refused.
        assertNull(PhotoStore.acceptChunk(PLAYER, "../x", 0, 1, bytes(10, 1)));
    }

    @Test
    void wrongChunkSizeIsRefused() {
        assertFalse(survives(1, 2, ID, new byte[0]));
        // 30000 bytes is the largest chunk: 30001 is refused, even as the only chunk, and an empty
        // chunk drops the upload too.
        assertFalse(survives(1, 2, ID, bytes(30_001, 1)));
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 0, 1, bytes(30_001, 1)));
        // A single full chunk comes back as the whole upload.
        assertArrayEquals(bytes(30_000, 4), PhotoStore.acceptChunk(PLAYER, ID, 0, 1, bytes(30_000, 4)));
    }

    @Test
    void uploadsAreKeptPerPlayerUntilForgotten() {
        UUID other = UUID.randomUUID();
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 0, 2, bytes(10, 1)));
        assertNull(PhotoStore.acceptChunk(other, ID, 0, 2, bytes(10, 2)));
        // forget drops only PLAYER's upload; the other player's still completes with 10 + 10 = 20
        // bytes.
        PhotoStore.forget(PLAYER);
        assertNull(PhotoStore.acceptChunk(PLAYER, ID, 1, 2, bytes(10, 1)));
        assertEquals(20, PhotoStore.acceptChunk(other, ID, 1, 2, bytes(10, 2)).length);
        // A completed upload is gone, so chunk 0 starts a new one, which clearUploads then drops.
        assertNull(PhotoStore.acceptChunk(other, ID, 0, 2, bytes(10, 2)));
        PhotoStore.clearUploads();
        assertNull(PhotoStore.acceptChunk(other, ID, 1, 2, bytes(10, 2)));
    }

    @Test
    void fitShrinksIntoTheBoxButNeverEnlarges() {
        // The scale is the smaller of 320/1000 = 0.32 and 240/300 = 0.8, so 1000x300 becomes
        // 320x96.
        BufferedImage big = PhotoStore.fit(new BufferedImage(1000, 300, BufferedImage.TYPE_INT_RGB), 320, 240);
        assertEquals(320, big.getWidth());
        assertEquals(96, big.getHeight());
        // Here the height limits: 240/390 against 320/400 gives about 246x240; only the bound is
        // checked, since the width depends on rounding.
        BufferedImage tall = PhotoStore.fit(new BufferedImage(400, 390, BufferedImage.TYPE_INT_RGB), 320, 240);
        assertTrue(tall.getWidth() <= 320 && tall.getHeight() == 240, tall.getWidth() + "x" + tall.getHeight());
        BufferedImage small = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        // An image already inside the box comes back as the same object, not a copy.
        assertSame(small, PhotoStore.fit(small, 320, 240));
    }
}
