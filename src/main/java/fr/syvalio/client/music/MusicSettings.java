/*
 * Keeps the music preferences of the signed-in account in memory and in a per-account properties
 * file. load() is called lazily by the readers. It reloads only when the account differs from the
 * one last loaded, and it resets to defaults first. Changes go through save(), which builds the
 * file contents on the calling thread and writes them on one background thread. The class also
 * tracks which players have recently sent music and turns per-player volumes into scaled PCM.
 */
package fr.syvalio.client.music;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.ClientPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

/**
 * Réglages du lecteur de musique : volume et musique des autres.
 *
 * <p>Par compte Minecraft, dans un fichier à côté des autres réglages Pocket Link,
 * uniquement sur ton poste.</p>
 */
public final class MusicSettings {

    /** 0.0 – 1.0. **/
    public static float volume = 0.7f;

    /** Si faux, tu n'entends pas la musique des autres. **/
    public static boolean othersOn = true;

    /** Joueurs dont tu n'entends pas la musique. **/
    public static final Set<UUID> muted = new HashSet<>();

    /**
     * Volume par interlocuteur (1.0 = normal). C'est <b>tes</b> oreilles :
     * rien ne change chez eux.
     */
    public static final Map<UUID, Float> playerVolume = new ConcurrentHashMap<>();

    /**
     * A player can be boosted up to twice normal volume, in steps of one tenth.
     */
    public static final float PLAYER_MAX = 2.0f;
    public static final float PLAYER_STEP = 0.1f;

    /**
     * Account whose settings are in memory; null until the first load().
     */
    private static UUID owner;
    /**
     * A single thread, so writes land in the order save() was called.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PocketLink music settings");
        t.setDaemon(true);
        return t;
    });

    private MusicSettings() {}

    private static Path file(UUID id) {
        // Named after the account's UUID, so each account gets its own file.
        return ClientPaths.apps().resolve(id + "-musique.properties");
    }

    public static void load() {
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        // Same account as before: the in-memory values are kept and nothing is reread.
        if (me.equals(owner)) return;
        owner = me;
        // Reset before reading, so one account's settings never carry over to another and a
        // missing file means defaults.
        volume = 0.7f;
        othersOn = true;
        muted.clear();
        playerVolume.clear();
        Path f = file(me);
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            p.load(r);
            // Clamped: a stored 1.5 becomes 1.0 and -0.2 becomes 0.
            volume = Math.max(0f, Math.min(1f, Float.parseFloat(p.getProperty("volume", "0.7"))));
            othersOn = Boolean.parseBoolean(p.getProperty("others", "true"));
            for (String s : p.getProperty("muted", "").split(",")) {
                // Blank entries are skipped, so an empty "muted" value leaves the set empty.
                if (!s.isBlank()) muted.add(UUID.fromString(s.trim()));
            }
            for (String k : p.stringPropertyNames()) {
                if (!k.startsWith("player.")) continue;
                float v = Float.parseFloat(p.getProperty(k));
                // substring(7) drops the "player." prefix; values are clamped to 0 through 2.
                playerVolume.put(UUID.fromString(k.substring(7)), Math.max(0f, Math.min(PLAYER_MAX, v)));
            }
        } catch (IOException | IllegalArgumentException e) {
            // Values read before the bad entry stay in place, and the rest keep their defaults.
            SyvaLio.LOGGER.warn("Réglages de musique illisibles", e);
        }
    }

    public static void save() {
        // Nothing is saved before an account has been loaded.
        if (owner == null) return;
        Properties p = new Properties();
        p.setProperty("volume", String.valueOf(volume));
        p.setProperty("others", String.valueOf(othersOn));
        p.setProperty("muted", String.join(",",
                muted.stream().map(UUID::toString).toList()));
        playerVolume.forEach((id, v) -> p.setProperty("player." + id, String.valueOf(v)));
        Path f = file(owner);
        // The Properties snapshot is built on the caller's thread; only the disk write happens on
        // the writer thread.
        WRITER.execute(() -> {
            try {
                Files.createDirectories(f.getParent());
                try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                    p.store(w, "Pocket Link : musique (sur ton PC seulement)");
                }
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Réglages de musique non enregistrés", e);
            }
        });
    }

    // ---- ceux qui sont "autour" ----

    /** Dernier son reçu de chacun. **/
    private static final Map<UUID, Long> AROUND = new ConcurrentHashMap<>();

    /** Appelé quand de la musique d'un joueur arrive. **/
    public static void heardFrom(UUID player) {
        AROUND.put(player, System.currentTimeMillis());
    }

    /** Joueurs entendus il y a moins de 4 s. **/
    public static List<UUID> around() {
        long now = System.currentTimeMillis();
        // Entries older than 4000 ms are removed from the map for good, not just filtered out of
        // the result.
        AROUND.values().removeIf(t -> now - t > 4000);
        return new ArrayList<>(AROUND.keySet());
    }

    // ---- décisions d'écoute ----

    /** Doit-on entendre la musique de ce joueur ? **/
    public static boolean hears(UUID player) {
        // Ensures the current account's settings are in memory before deciding.
        load();
        return othersOn && !muted.contains(player);
    }

    public static float volumeOf(UUID player) {
        load();
        return playerVolume.getOrDefault(player, 1f);
    }

    /** Avance ou recule le volume d'un cran, par paliers de 0,1. **/
    public static void stepVolume(UUID player, int dir) {
        // Rounded to tenths to keep float drift out: 1.3 stepped up gives 1.4, and 2.0 stepped up
        // gives 2.1, which is clamped back to 2.0.
        float v = Math.round((volumeOf(player) + dir * PLAYER_STEP) * 10f) / 10f;
        v = Math.max(0f, Math.min(PLAYER_MAX, v));
        // A player back at 1.0 is removed, so the file only lists changed volumes.
        if (Math.abs(v - 1f) < 0.001f) playerVolume.remove(player); // retour à "normal" = pas de trace
        else playerVolume.put(player, v);
        save();
    }

    /** Applique un volume au PCM, borné aux limites d'un short pour éviter le repli. **/
    public static short[] scale(short[] samples, float volume) {
        // At volume 1 the same array is returned, not a copy.
        if (samples == null || Math.abs(volume - 1f) < 0.001f) return samples;
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Clamped before the cast: 20000 at volume 2.0 gives 40000, which becomes 32767.
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(samples[i] * volume)));
        }
        return out;
    }
}
