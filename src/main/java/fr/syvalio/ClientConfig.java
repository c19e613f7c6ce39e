/*
 * Builds a client-only config spec with one on/off switch per Compat constant under a "compat"
 * section, all true by default. It answers per-constant lookups from that spec, falling back to
 * the declared default until the file is read.
 */
package fr.syvalio;

import fr.syvalio.compat.Compat;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Reglages de l'AFFICHAGE sur CET ordinateur, pas ceux des donnees : un joueur qui veut couper une
 * fonction optionnelle chez lui la coupe pour lui seulement.
 */
public final class ClientConfig {

    public static final ModConfigSpec SPEC;

    /**
     * Filled once in the static block with every Compat value, so a lookup for any constant finds
     * its entry.
     */
    private static final Map<Compat, ModConfigSpec.BooleanValue> COMPAT = new EnumMap<>(Compat.class);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Optional mods: turn a compatibility off on this computer only (the server can also turn it off for everyone).")
                .push("compat");
        for (Compat c : Compat.values()) {
            COMPAT.put(c, b.comment(c.what)
                    .translation("syvalio.configuration.compat." + c.key).define(c.key, true));
        }
        b.pop();

        SPEC = b.build();
    }

    private ClientConfig() {
    }

    /** Le module a-t-il le droit de s'afficher sur cet ordinateur ? */
    public static boolean compat(Compat c) {
        ModConfigSpec.BooleanValue v = COMPAT.get(c);
        // Before the client file is read, SPEC.isLoaded() is false, so the declared default (true)
        // is returned instead of calling get().
        return !SPEC.isLoaded() ? (boolean) v.getDefault() : v.get();
    }
}
