/*
 * Holds this player's notification preferences in static fields, loaded lazily from a properties
 * file named after the current profile id. Every getter calls load() first, which returns at once
 * unless the profile has changed. On a change it resets all fields to defaults and then applies
 * the file, clamping numbers and skipping malformed entries. Callers edit fields directly and then
 * call save(), which snapshots them and writes the file on the IO executor.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Réglages des notifications, persistés <b>de ton côté seulement</b> : position
 * et taille du popup, son de chaque sorte, volume, et ce qui le réduit au
 * silence.
 */
public final class NotifSettings {
    private NotifSettings() {
    }

    /** Sortes de notification. */
    public enum Kind {
        MESSAGE, CALL, SYSTEM
    }

    /** Mode « ne pas déranger ». */
    public enum Mode {
        /** Tout sonne, tout s'affiche. */
        NORMAL,
        /** Le popup s'affiche, sans son. */
        SILENT,
        /** Rien du tout. */
        DND,
        /** DND seulement la nuit (temps du jour de 13000 à 23000). */
        NIGHT;

        /**
         * The key is built from the lowercase constant name, e.g. DND reads
         * ui.settings.notif_mode.dnd.
         */
        String label() {
            return Tr.t("ui.settings.notif_mode." + name().toLowerCase());
        }
    }

    /** Position (fraction de l'écran) et échelle du popup. */
    static final float DEFAULT_X = 1, DEFAULT_Y = 0, DEFAULT_SCALE = 1;
    /**
     * Bounds applied to the popup scale when it is loaded.
     */
    static final float MIN_SCALE = 0.6f, MAX_SCALE = 2f;

    static float x = DEFAULT_X, y = DEFAULT_Y, scale = DEFAULT_SCALE;
    /** Le son choisi pour chaque sorte ; absent = le son par défaut. */
    static final Map<Kind, String> sounds = new HashMap<>();
    /** Volume des sons de notification. */
    static float volume = 1f;
    /** Mode « ne pas déranger ». */
    static Mode mode = Mode.NORMAL;
    /** Masquer le contenu des messages. */
    static boolean hidePreview;
    /** Les paliers d'un skill, dans l'encoche. */
    static boolean skills = true;
    /** Les quêtes terminées. */
    static boolean quests = true;
    /** Le son de chaque alerte du générateur. */
    static boolean subCrack = true;
    static boolean subBreach = true;
    /** L'écrasement, distinct de la brèche. */
    static boolean subCrush = true;
    /** Marge d'alerte, bornée entre 5 et 100 au chargement. */
    static int subMargin = 20;
    /**
     * Preset margin values; on load, any margin from 5 to 100 is accepted.
     */
    static final int[] SUB_MARGINS = {10, 20, 40};
    /** L'alerte du générateur s'affiche dans le HUD. */
    static boolean subHud;
    /** Le générateur dont l'alerte s'affiche. {@code null} = aucun choisi. */
    static UUID subHudId;

    /** Son propre à un contact : il écrase le réglage de sa sorte.
     *  Jamais pour les notifications système. */
    static final Map<UUID, String> perContact = new HashMap<>();

    /**
     * Profile whose settings are in memory; it is null before the first load, which makes save()
     * do nothing.
     */
    private static UUID owner;

    /**
     * Le son qui sonnera pour un signal donné, en tenant compte de la surcharge
     * par contact.
     */
    static String sound(Kind k, java.util.UUID from) {
        load();
        // A contact's own sound wins for messages and calls. A null sender, or a system
        // notification, falls back to the per-kind choice.
        if (from != null && k != Kind.SYSTEM && perContact.containsKey(from))
            return perContact.get(from);
        return sound(k);
    }

    /**
     * Sound names used when no choice is stored for a kind.
     */
    static String defaultSound(Kind k) {
        return switch (k) {
            case MESSAGE -> "chime";
            case CALL -> "bell";
            case SYSTEM -> "click";
        };
    }

    static String sound(Kind k) {
        load();
        return sounds.getOrDefault(k, defaultSound(k));
    }

    /**
     * Doit-il se taire maintenant ? En « ne pas déranger », ou en mode nuit
     * quand il fait nuit dans le monde.
     */
    static boolean quiet() {
        load();
        if (mode == Mode.DND) return true;
        if (mode != Mode.NIGHT) return false;
        ClientLevel lvl = Minecraft.getInstance().level;
        // Without a loaded world, night mode never silences anything.
        if (lvl == null) return false;
        // Day time is taken modulo 24000 so later days work too: 37000 reduces to 13000 (night),
        // and 47000 reduces to 23000 (day again).
        long t = lvl.getDayTime() % 24000L;
        return t >= 13000L && t < 23000L;
    }

    /** L'alerte du générateur de cette sorte doit-elle sonner ? */
    static boolean subAlert(String what) {
        load();
        // Any value other than crack or breach, unknown ones included, follows the crush setting.
        return switch (what) {
            case "crack" -> subCrack;
            case "breach" -> subBreach;
            default -> subCrush;
        };
    }

    /** L'encoche montre-t-elle les paliers de skill ? */
    static boolean skillsOn() {
        load();
        return skills;
    }

    /** Les quêtes terminées sont-elles annoncées ? */
    static boolean questsOn() {
        load();
        return quests;
    }

    /** Faut-il couper le son ? Mode silencieux, ou {@link #quiet}. */
    static boolean silent() {
        load();
        // Silent covers everything quiet does, so DND and night mode also mute sound.
        return mode == Mode.SILENT || quiet();
    }

    private static Path file(UUID id) {
        return ClientPaths.apps().resolve(id + "-notifications.properties");
    }

    /** Charge les réglages du profil courant ; ne recharge qu'au changement de profil. */
    static void load() {
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        // A repeated call for the same profile returns immediately; a different logged-in profile
        // triggers a full reload.
        if (me.equals(owner)) return;
        owner = me;
        // Defaults are restored first, so nothing from the previous profile survives a missing or
        // partial file.
        x = DEFAULT_X;
        y = DEFAULT_Y;
        scale = DEFAULT_SCALE;
        sounds.clear();
        perContact.clear();
        volume = 1f;
        mode = Mode.NORMAL;
        hidePreview = false;
        skills = true;
        quests = true;
        subCrush = true;
        subBreach = true;
        subCrack = true;
        subMargin = 20;
        subHud = false;
        subHudId = null;

        Path f = file(me);
        // A missing or unreadable file leaves every field at its default.
        if (!Files.exists(f)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            SyvaLio.LOGGER.warn("Réglages des notifications illisibles", e);
            return;
        }
        // Unparsable numbers fall back to their defaults through num, and out-of-range ones are
        // pulled in, e.g. popup.scale=3 becomes 2.
        x = clamp(num(p, "popup.x", DEFAULT_X), 0, 1);
        y = clamp(num(p, "popup.y", DEFAULT_Y), 0, 1);
        scale = clamp(num(p, "popup.scale", DEFAULT_SCALE), MIN_SCALE, MAX_SCALE);
        volume = clamp(num(p, "volume", 1f), 0, 1);
        try {
            // An unknown mode name keeps NORMAL.
            mode = Mode.valueOf(p.getProperty("mode", "NORMAL"));
        } catch (IllegalArgumentException ignored) {
        }
        hidePreview = Boolean.parseBoolean(p.getProperty("hidePreview", "false"));
        skills = Boolean.parseBoolean(p.getProperty("skills", "true"));
        quests = Boolean.parseBoolean(p.getProperty("quests", "true"));
        subCrack = Boolean.parseBoolean(p.getProperty("sub.crack", "true"));
        subBreach = Boolean.parseBoolean(p.getProperty("sub.breach", "true"));
        subCrush = Boolean.parseBoolean(p.getProperty("sub.crush", "true"));
        // The margin is read as a float, clamped to 5..100 and then truncated: 2 becomes 5 and
        // 42.7 becomes 42.
        subMargin = (int) clamp(num(p, "sub.margin", 20f), 5, 100);
        subHud = Boolean.parseBoolean(p.getProperty("sub.hud", "false"));
        try {
            String id = p.getProperty("sub.hudId", "");
            // An empty or malformed id leaves no generator chosen.
            subHudId = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
        }
        for (Kind k : Kind.values()) {
            String s = p.getProperty("sound." + k.name().toLowerCase());
            if (s != null) sounds.put(k, s);
        }
        for (String k : p.stringPropertyNames()) {
            if (!k.startsWith("contact.")) continue;
            try {
                // The UUID follows the 8-character "contact." prefix; keys whose remainder isn't a
                // UUID are skipped.
                perContact.put(UUID.fromString(k.substring(8)), p.getProperty(k));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Enregistre les réglages du profil chargé, sur le fil d'E/S. Sans profil
     *  chargé, il n'y a rien à enregistrer. */
    static void save() {
        if (owner == null) return;
        Properties p = new Properties();
        // Values are copied into Properties on the calling thread, so field changes made after
        // this call don't alter what it writes.
        p.setProperty("popup.x", String.valueOf(x));
        p.setProperty("popup.y", String.valueOf(y));
        p.setProperty("popup.scale", String.valueOf(scale));
        p.setProperty("volume", String.valueOf(volume));
        p.setProperty("mode", mode.name());
        p.setProperty("hidePreview", String.valueOf(hidePreview));
        p.setProperty("skills", String.valueOf(skills));
        p.setProperty("quests", String.valueOf(quests));
        p.setProperty("sub.crack", String.valueOf(subCrack));
        p.setProperty("sub.breach", String.valueOf(subBreach));
        p.setProperty("sub.crush", String.valueOf(subCrush));
        p.setProperty("sub.margin", String.valueOf(subMargin));
        p.setProperty("sub.hud", String.valueOf(subHud));
        p.setProperty("sub.hudId", subHudId == null ? "" : subHudId.toString());
        sounds.forEach((k, s) -> p.setProperty("sound." + k.name().toLowerCase(), s));
        perContact.forEach((u, s) -> p.setProperty("contact." + u, s));
        Path f = file(owner);
        // The file is written on PhotoLibrary.IO and parent folders are created first; failures
        // are only logged.
        PhotoLibrary.IO.execute(() -> {
            try {
                Files.createDirectories(f.getParent());
                try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                    p.store(w, "Pocket Link : notifications (sur ton PC seulement)");
                }
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Réglages des notifications non enregistrés", e);
            }
        });
    }

    /**
     * Restores the popup's default position and scale and saves them at once.
     */
    static void resetPopup() {
        x = DEFAULT_X;
        y = DEFAULT_Y;
        scale = DEFAULT_SCALE;
        save();
    }

    private static float num(Properties p, String key, float def) {
        try {
            // A missing key yields the default via its string form, and unparsable text also
            // yields the default.
            return Float.parseFloat(p.getProperty(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static float clamp(float v, float lo, float hi) {
        // The result lies within lo..hi when lo is not greater than hi.
        return Math.max(lo, Math.min(hi, v));
    }

}
