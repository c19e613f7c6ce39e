/*
 * Hands one photo over to the Immersive Paintings editor screen through its file drop. prepare
 * copies the photo into its own folder on the PhotoLibrary.IO executor, then on the client thread
 * arms pending with a deadline and runs the caller's callback. onScreenInit, run for each opened
 * screen, matches the editor by class name, checks the player's permission against the level read
 * from the screen, and passes the file to onFilesDrop. pending is consumed once, whether the drop
 * succeeds, fails or is refused.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.compat.Compat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Imports one of our photos into the own screen of Immersive Paintings instead of duplicating
 * that mod's editor.
 *
 * <p>The way in is its file drop: its screen takes files through `onFilesDrop`. So we copy the
 * photo into a folder, wait for its painting screen to open, then hand the photo over.
 *
 * <p>The screen is recognised by its class name and its upload level is read through reflection.
 */
final class PaintingsBridge {
    /** Its editor screen — the one sign we have that the import has reached it. */
    static final String SCREEN = "net.conczin.immersive_paintings.client.gui.ImmersivePaintingScreen";

    /**
     * 600000 ms is ten minutes; after it isPending is false even though pending may still hold a
     * path.
     */
    private static final long WAIT_MS = 600_000;

    private static Path pending;
    private static long until;

    private PaintingsBridge() {}

    static boolean available() {
        return Compat.IMMERSIVE_PAINTINGS.client();
    }

    static boolean isPending() {
        return pending != null && System.currentTimeMillis() < until;
    }

    /** Copies the photo into the Immersive Paintings folder, then runs `done` on the client thread. */
    static void prepare(String id, Runnable done) {
        Path source = PhotoLibrary.file(id);
        // An unknown id copies nothing, and done never runs.
        if (source == null) return;
        String name = source.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.'));
        // The file name comes from a minute-precision timestamp computed before the copy is
        // queued; a same-minute name is overwritten by REPLACE_EXISTING.
        Path target = FMLPathsHolder.dir().resolve("Photo du " + new SimpleDateFormat("dd-MM-yyyy HH'h'mm").format(new Date()) + ext);
        PhotoLibrary.IO.execute(() -> {
            try {
                Files.createDirectories(target.getParent());
                // Keep only the photo we are about to hand over.
                try (Stream<Path> old = Files.list(target.getParent())) {
                    // Every entry in the folder is deleted, and a failed delete is ignored, so the
                    // folder normally holds only the new copy.
                    old.forEach(p -> p.toFile().delete());
                }
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                // pending, until and the callback are set and run on the client thread, where
                // onScreenInit reads them.
                Minecraft.getInstance().execute(() -> {
                    pending = target;
                    until = System.currentTimeMillis() + WAIT_MS;
                    done.run();
                });
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Photo pour Immersive Paintings non copiée", e);
                // On failure done is not run and pending stays as it was; the error returns as a
                // tablet notice.
                Minecraft.getInstance()
                        .execute(() -> ClientPhoneState.notice(Tr.t("notice.photo_not_copied", Tr.msg(e))));
            }
        });
    }

    /** Called on every screen the game opens: if a photo is waiting and this is ITS editor, give it. */
    static void onScreenInit(Screen screen) {
        // Matching by class name needs no compile-time link to the other mod.
        if (!isPending() || !screen.getClass().getName().equals(SCREEN)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        if (!player.hasPermissions(uploadLevel(screen))) {
            player.displayClientMessage(Component.translatable("syvalio.notice.paintings_forbidden"), true);
            // A refused upload clears pending, so a later opening of the editor will not try
            // again.
            pending = null;
            return;
        }

        Path photo = pending;
        // Cleared before the drop so that a throwing drop is not retried on the next screen.
        pending = null;
        try {
            screen.onFilesDrop(List.of(photo));
        } catch (RuntimeException | LinkageError e) {
            SyvaLio.LOGGER.warn("Immersive Paintings n'a pas pris la photo", e);
            player.displayClientMessage(Component.translatable("syvalio.notice.paintings_failed"), true);
        }
    }

    /** The level it asks for before an upload, read off the screen — 0 when the field can't be read. */
    private static int uploadLevel(Screen screen) {
        try {
            // The field is private to the screen and read reflectively; any failure falls back to
            // level 0.
            Field f = screen.getClass().getDeclaredField("uploadPermissionLevel");
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Drops any waiting photo. */
    static void clear() {
        pending = null;
    }

    /** The folder the photos are copied into. */
    private static final class FMLPathsHolder {
        static java.nio.file.Path dir() {
            // Photos sit in a tableau subfolder of the client photos folder, which prepare empties
            // before each copy.
            return ClientPaths.photos().resolve("tableau");
        }
    }
}
