/*
 * Client-side mod entry point that registers NeoForge's standard configuration screen as this
 * mod's config screen factory.
 */
package fr.syvalio.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only entry point of the mod; registers the config screen. */
@Mod(value = "syvalio", dist = Dist.CLIENT)
public final class SyvaLioClient {

    public SyvaLioClient(ModContainer container) {
        container.registerExtensionPoint(
                IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
