/*
 * Resolves the mod's client folders under config/syvalio. Once per run, before any of them is
 * used, it moves old folders of the same kind from the game directory into place. Migration moves
 * a folder whole when its target is absent, and otherwise merges file by file without overwriting.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLPaths;

public final class ClientPaths {

    /**
     * Each pair is the old folder name in the game directory and the new subfolder name under
     * root().
     */
    private static final String[][] FOLDERS = {
            {"syvalio_apps", "apps"},
            {"syvalio_photos", "photos"},
            {"syvalio_musique", "musique"},
            {"syvalio_sons", "sons"},
    };
    private static boolean migrated;

    static {
        // Before anything else reads the folder.
        migrate();
    }

    /**
     * The migrated flag and synchronization together ensure the move runs at most once, even
     * across threads; the flag is set before moving, so a failed run is not retried.
     */
    public static synchronized void migrate() {
        if (migrated) return;
        migrated = true;
        for (String[] entry : FOLDERS)
            migrate(FMLPaths.GAMEDIR.get().resolve(entry[0]), root().resolve(entry[1]));
    }

    public static void open(Path folder) {
        // Falls back to the game directory when the folder does not exist yet.
        Path target = Files.isDirectory(folder) ? folder : FMLPaths.GAMEDIR.get();
        Util.getPlatform().openFile(target.toFile());
    }

    private ClientPaths() {
    }

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("syvalio");
    }

    public static Path apps() {
        return root().resolve("apps");
    }

    public static Path photos() {
        return root().resolve("photos");
    }

    public static Path music() {
        return root().resolve("musique");
    }

    public static Path sounds() {
        return root().resolve("sons");
    }

    /**
     * Moves one old folder into place. Nothing of the user's is ever lost: anything that would be
     * overwritten (or that cannot be moved) simply stays where it was.
     */
    static void migrate(Path old, Path target) {
        if (!Files.isDirectory(old)) return;
        try {
            Files.createDirectories(target.getParent());
            boolean whole = false;
            // A whole move is tried only when the target is absent; if it throws, the files are
            // merged instead.
            if (!Files.exists(target)) try {
                Files.move(old, target);
                whole = true;
            } catch (IOException ignored) {
                // Fall back to a merge.
            }
            if (!whole) merge(old, target);
            SyvaLio.LOGGER.info("Pocket Link: {} moved to {}{}",
                    old.getFileName(), target,
                    Files.exists(old) ? " (files already there were kept, the older copies stay in " + old + ")" : "");
        } catch (IOException | RuntimeException failed) {
            // RuntimeException is caught too, so a failed migration is logged but never stops
            // class loading.
            SyvaLio.LOGGER.warn("Pocket Link: could not move {} to {}, it stays where it is", old, target, failed);
        }
    }

    /**
     * Recurses into subfolders and moves only files whose destination is free. The source folder
     * is deleted only once it is empty, so skipped files keep their folder.
     */
    private static void merge(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (Stream<Path> entries = Files.list(from)) {
            for (Path entry : entries.toList()) {
                Path dest = to.resolve(entry.getFileName().toString());
                if (Files.isDirectory(entry)) merge(entry, dest);
                else if (!Files.exists(dest)) Files.move(entry, dest);
            }
        }
        try (Stream<Path> left = Files.list(from)) {
            if (left.findAny().isEmpty()) Files.delete(from);
        }
    }
}
