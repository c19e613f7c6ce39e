/*
 * Holds per-account wallpaper settings in static fields: motif, colour, strength, and an optional
 * photo with dimming and mirroring. They persist as key=value lines in one text file per profile.
 * Every entry point calls load first; it resets to defaults and re-reads the file only when the
 * profile changes. save writes the values on the photo library's IO executor, and demo mode keeps
 * defaults and never touches the file.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class Wallpaper {

    /** Des motifs tirés des textures de Create lui-même. */
    enum Motif {
        RAILWAY("railway_casing_connected"),
        ANDESITE("andesite_casing_connected"),
        BRASS("brass_casing_connected"),
        COPPER("copper_casing_connected"),
        SHADOW("shadow_steel_casing_connected"),
        RADIANCE("refined_radiance_casing_connected"),
        CREATIVE("creative_casing_connected"),
        /**
         * NONE has a null texture, so callers must handle a missing motif.
         */
        NONE(null);

        final ResourceLocation texture;

        Motif(String file) {
            this.texture = file == null ? null
                    : ResourceLocation.fromNamespaceAndPath("create",
                    "textures/block/" + file + ".png");
        }

        String label() {
            return Tr.t("ui.wallpaper.motif." + name().toLowerCase());
        }
    }

    /**
     * Opaque ARGB palette; index 0 is the default colour.
     */
    static final int[] COLOURS = {
            0xFF1E2126, 0xFF1B2433, 0xFF16291F, 0xFF2E1A1E,
            0xFF2D2418, 0xFF24203A, 0xFF102A2C, 0xFF0E0F11
    };

    static Motif motif = Motif.RAILWAY;
    static int colour = COLOURS[0];
    /**
     * Percent, brought to 0–80 in steps of ten by clamp when read from the file.
     */
    static int strength = 20; // %
    /** La photo posée au fond. {@code null} : aucune. */
    static String photo;
    /** Assombrissement de la photo, en pourcents (0 à 80, par pas de 10). */
    static int dim = 40;
    /** Miroirs de la photo, remis à zéro quand on en choisit une autre. */
    static boolean flipH;
    static boolean flipV;

    /**
     * Profile whose settings are loaded; null until the first load, and save does nothing while it
     * is null.
     */
    private static UUID owner;

    private Wallpaper() {
    }

    /** Un fichier de réglages par compte. */
    private static java.nio.file.Path file(UUID me) {
        return ClientPaths.apps().resolve(me + "_wallpaper.txt");
    }

    static void load() {
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        // Same profile: no re-read, so edits made since the last load stay in memory.
        if (me.equals(owner)) return;
        owner = me;

        // Defaults first, so missing or bad keys fall back to them and switching accounts never
        // carries the previous settings over.
        motif = Motif.RAILWAY;
        colour = COLOURS[0];
        strength = 20;
        photo = null;
        dim = 40;
        flipH = false;
        flipV = false;
        if (ClientPhoneState.demo) return;

        try {
            java.nio.file.Path f = file(me);
            if (!java.nio.file.Files.exists(f)) return;
            for (String line : java.nio.file.Files.readAllLines(f, java.nio.charset.StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                // Lines without '=' are skipped; only the first '=' splits, so a value may itself
                // contain '='.
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
                // Bad numbers and unknown motif names both throw IllegalArgumentException, so one
                // bad line loses only its own key.
                try {
                    switch (k) {
                        case "motif" -> motif = Motif.valueOf(v);
                        // Stored as hex without alpha; the OR forces the colour opaque again.
                        case "colour" -> colour = 0xFF000000 | Integer.parseUnsignedInt(v, 16);
                        case "strength" -> strength = clamp(Integer.parseInt(v));
                        case "photo" -> photo = v.isEmpty() ? null : v;
                        case "dim" -> dim = clamp(Integer.parseInt(v));
                        case "flipH" -> flipH = Boolean.parseBoolean(v);
                        case "flipV" -> flipV = Boolean.parseBoolean(v);
                        default -> {
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // une ligne abîmée est ignorée
                }
            }
        } catch (IOException e) {
            SyvaLio.LOGGER.warn("Fond d'écran illisible", e);
        }
    }

    static void save() {
        // Without a prior load nothing is written, so defaults never overwrite a file that was not
        // read.
        if (ClientPhoneState.demo || owner == null) return;
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("motif=" + motif.name());
        // Alpha is masked off to match load, which restores it.
        lines.add("colour=" + Integer.toHexString(colour & 0xFFFFFF));
        lines.add("strength=" + strength);
        lines.add("photo=" + (photo == null ? "" : photo));
        lines.add("dim=" + dim);
        lines.add("flipH=" + flipH);
        lines.add("flipV=" + flipV);
        java.nio.file.Path f = file(owner);
        PhotoLibrary.IO.execute(() -> {
            try {
                java.nio.file.Files.createDirectories(f.getParent());
                java.nio.file.Files.write(f, lines, java.nio.charset.StandardCharsets.UTF_8);
            } catch (IOException e) {
                SyvaLio.LOGGER.warn("Fond d'écran non enregistré", e);
            }
        });
    }

    static int clamp(int pct) {
        // Rounds to the nearest ten, then limits to 0–80: 37 → 40, 45 → 50, 95 → 80, −4 → 0.
        return Math.max(0, Math.min(80, Math.round(pct / 10f) * 10));
    }

    /** Choisir une autre photo remet ses miroirs à zéro. */
    static void setPhoto(String id) {
        // Loading first ensures the change applies to the current account's settings.
        load();
        // Picking the same photo again keeps its mirrors; null or a different photo resets them.
        if (id == null || !id.equals(photo)) {
            flipH = false;
            flipV = false;
        }
        photo = id;
        save();
    }

    /** La photo à afficher, ou null si elle a disparu de la photothèque. */
    static String shownPhoto() {
        load();
        if (photo == null) return null;
        if (ClientPhoneState.demo) return photo;
        // A missing or deleted photo stays in the settings; only what is displayed becomes null.
        return (PhotoLibrary.has(photo) && !PhotoLibrary.isDeleted(photo)) ? photo : null;
    }

    /** Retour aux réglages par défaut. */
    static void reset() {
        // load sets owner, so the save below writes this account's file.
        load();
        motif = Motif.RAILWAY;
        colour = COLOURS[0];
        strength = 20;
        photo = null;
        dim = 40;
        flipH = false;
        flipV = false;
        save();
    }
}
