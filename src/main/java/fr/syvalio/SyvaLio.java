/*
 * Entry point of the mod. The constructor attaches the block, item, component, game event and tab
 * registers, the server and client config specs, packet registration, a config-change hook and the
 * creative tab filler to the mod bus. It then logs which optional integrations Compat reports as
 * loaded. The static helpers build ids in the syvalio namespace and expose availability checks
 * that delegate to Compat.on(). Because of this, every isXLoaded result follows whatever Compat
 * decides, not just whether the mod is present.
 */
package fr.syvalio;

import com.mojang.logging.LogUtils;

import fr.syvalio.compat.Compat;
import fr.syvalio.compat.GarageCompat;
import fr.syvalio.compat.MobSensesCompat;
import fr.syvalio.network.Packets;
import fr.syvalio.registry.ModBlocks;
import fr.syvalio.registry.ModComponents;
import fr.syvalio.registry.ModGameEvents;
import fr.syvalio.registry.ModItems;
import fr.syvalio.registry.ModTabs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod(SyvaLio.MODID)
public class SyvaLio {

    public static final String MODID = "syvalio";

    public static final Logger LOGGER = LogUtils.getLogger();

    public SyvaLio(IEventBus modBus, ModContainer container) {
        // Registers must be attached to the mod bus here, before registration runs; otherwise
        // their entries are never created and later .get() calls such as ModItems.PHONE.get() have
        // nothing to return.
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
        ModGameEvents.GAME_EVENTS.register(modBus);
        ModTabs.TABS.register(modBus);

        // PocketConfig is the SERVER spec, shared by every player of a world. ClientConfig is the
        // CLIENT spec, stored per machine.
        container.registerConfig(ModConfig.Type.SERVER, PocketConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        modBus.addListener(Packets::register);

        // Quand la config serveur change, Mob Senses est prevenu sur le fil du serveur.
        modBus.addListener((ModConfigEvent.Reloading e) -> {
            // The client spec raises the same event type, so only changes to PocketConfig go on to
            // Mob Senses.
            if (e.getConfig().getSpec() != PocketConfig.SPEC) return;
            // There is no current server when none is running, so nothing is scheduled then.
            // execute() moves the call onto the server thread rather than the thread that
            // delivered the config event.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.execute(() -> MobSensesCompat.configChanged(server));
        });
        GarageCompat.register();

        modBus.addListener(SyvaLio::addToCreativeTabs);

        LOGGER.info("SyvaLio chargé (voicechat={}, camera={}, exposure={})",
                Compat.VOICECHAT.loaded(), Compat.CAMERA.loaded(), Compat.EXPOSURE.loaded());
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    public static boolean isVoicechatLoaded() {
        return Compat.VOICECHAT.on();
    }

    public static boolean isCameraLoaded() {
        return Compat.CAMERA.on();
    }

    public static boolean isExposureLoaded() {
        return Compat.EXPOSURE.on();
    }

    /**
     * Photo features need either of the two camera integrations; neither alone is required.
     */
    public static boolean isPhotoAvailable() {
        return isCameraLoaded() || isExposureLoaded();
    }

    /**
     * JAMMER is accepted in two tabs, so it shows both in Tools and Utilities and in Redstone
     * Blocks.
     */
    private static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.LINK_TABLET.get());
            event.accept(ModItems.PHONE.get());
            event.accept(ModItems.JAMMER.get());
        } else if (event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            event.accept(ModItems.JAMMER.get());
        }
    }
}
