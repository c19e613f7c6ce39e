/*
 * Maps each tablet app to its icon texture, built from the lowercased app name under the mod's
 * app-icon folder.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** Icônes d'applis du Store ; aucune pour l'Accueil. */
final class AppIcons {

    private AppIcons() {}

    static ResourceLocation texture(TabletScreen.App a) {
        // HOME has no icon and yields null, so callers must handle a null texture.
        return a == TabletScreen.App.HOME ? null
                : SyvaLio.id("textures/gui/apps/" + a.name().toLowerCase(Locale.ROOT) + ".png");
    }
}
