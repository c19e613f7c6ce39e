/*
 * Keeps the local player's favorite stations in one static list, stored as a JSON file per player.
 * Every public method calls load first; load reads the file only when the current profile id
 * differs from the cached owner, so a change of account swaps the list. toggle adds or removes a
 * station by url and hands a JSON snapshot of the list to the shared background executor for
 * writing.
 */
package fr.syvalio.client.music;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.ClientPaths;
import fr.syvalio.client.PhotoLibrary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Favoris radio du joueur local : un fichier JSON par joueur dans apps/,
 * écrit en arrière-plan via PhotoLibrary.IO.
 */
public final class RadioFavorites {

    private static final Gson GSON = new Gson();
    /**
     * Holds only the favorites of owner; load clears it whenever owner changes.
     */
    private static final List<Radio.Station> list = new ArrayList<>();
    private static UUID owner;

    private RadioFavorites() {}

    private static Path file(UUID player) {
        return ClientPaths.apps().resolve(player + "-radios-favorites.json");
    }

    private static void load() {
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        // The same player never triggers a second file read.
        if (me.equals(owner)) return;
        owner = me;
        list.clear();
        Path src = file(me);
        // With no file the list stays empty, and owner is already set, so the file is not checked
        // again until the player changes.
        if (!Files.exists(src)) return;
        try {
            List<Radio.Station> read = GSON.fromJson(
                    Files.readString(src, StandardCharsets.UTF_8),
                    new TypeToken<List<Radio.Station>>() {}.getType());
            if (read != null) {
                // Entries without a url or a name are dropped. Malformed JSON throws before
                // anything is added, so the list stays empty and a warning is logged.
                for (Radio.Station s : read) if (s != null && s.url() != null && s.name() != null) list.add(s);
            }
        } catch (IOException | RuntimeException e) {
            SyvaLio.LOGGER.warn("Radios favorites illisibles", e);
        }
    }

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    public static List<Radio.Station> all() { load(); return List.copyOf(list); }

    public static boolean has(Radio.Station s) { load(); return list.stream().anyMatch(f -> f.url().equals(s.url())); }

    /** Ajoute ou retire le favori (bascule), puis enregistre le fichier en arrière-plan. */
    public static void toggle(Radio.Station s) {
        load();
        // removeIf returns true when a station with the same url was removed; otherwise the
        // station is appended at the end.
        if (!list.removeIf(f -> f.url().equals(s.url()))) list.add(s);
        // The JSON is built on the calling thread, so the background write stores the list as it
        // was at this call.
        String json = GSON.toJson(list);
        Path dst = file(owner);
        PhotoLibrary.IO.execute(() -> {
            try {
                // Creates the apps directory on the first save.
                Files.createDirectories(dst.getParent());
                Files.writeString(dst, json, StandardCharsets.UTF_8);
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Radios favorites non enregistrées", e);
            }
        });
    }
}
