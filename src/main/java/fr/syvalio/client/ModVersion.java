/*
 * Reads the mod's version from its container, the same place Packets.networkVersion takes it
 * from when no protocol version is forced. Used for the version line of the settings app.
 */
package fr.syvalio.client;

import net.neoforged.fml.ModList;

/** The installed version of the mod. */
public final class ModVersion {

    private ModVersion() {}

    /** The version of the syvalio container, or "?" when no container answers for it. */
    public static String get() {
        return ModList.get().getModContainerById("syvalio")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }
}
