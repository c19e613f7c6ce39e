/*
 * Routes NeoForge client events into the mod's client systems. Game-bus handlers pass render
 * stages on to VideoCall, PhotoCapture and PhoneHandScreen. They hide HUD layers and the block
 * outline while the camera app is open, draw the submarine HUD and notifications, tick each system
 * every client tick, and clear per-session state on logout. The nested ModBus class listens on the
 * mod bus to register the OPEN_TABLET key, the dye tint, item model properties, a Ponder plugin
 * and a reload listener. The same OPEN_TABLET mapping is registered there and read on every client
 * tick.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.music.MusicPlayer;
import fr.syvalio.item.Tablets;
import fr.syvalio.registry.ModItems;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-side event handlers: render hooks, camera, per-tick updates and the hotkey that opens the tablet. */
@EventBusSubscriber(modid = "syvalio", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post event) {
        // Fires after each frame has been rendered.
        PhotoCapture.onFrameEnd();
    }

    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        // Fires at the start of each frame, before anything is rendered.
        VideoCall.onFrameStart();
    }

    // once the level has been drawn, before the GUI
    @SubscribeEvent
    public static void onLevelDrawn(RenderLevelStageEvent event) {
        // The event fires once per render stage, so only AFTER_LEVEL is passed on.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) VideoCall.onAfterLevel();
    }

    @SubscribeEvent
    public static void onBeforeGui(RenderGuiEvent.Pre event) {
        VideoCall.onBeforeGui();
    }

    /** True while the tablet is open on its camera app. */
    public static boolean viewfinderOpen() {
        Minecraft mc = Minecraft.getInstance();
        // A null screen or any other screen fails the pattern, so this is false outside the
        // tablet.
        return mc.screen instanceof TabletScreen s && s.app == TabletScreen.App.CAMERA;
    }

    // while the viewfinder is open, every vanilla HUD layer but the chat and the subtitles is hidden
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        ResourceLocation name = event.getName();
        // only vanilla layers are touched
        if (!"minecraft".equals(name.getNamespace())) return;
        // Chat and subtitles stay visible even while the viewfinder is open.
        if (name.equals(VanillaGuiLayers.CHAT) || name.equals(VanillaGuiLayers.SUBTITLE_OVERLAY)) return;
        if (viewfinderOpen()) event.setCanceled(true);
    }

    // no block outline inside the viewfinder
    @SubscribeEvent
    public static void onBlockHighlight(RenderHighlightEvent.Block event) {
        if (viewfinderOpen()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        PhoneHandScreen.onRenderHand(event);
    }

    @SubscribeEvent
    public static void onAfterGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // submarine HUD only in game with the GUI shown
        if (mc.screen == null && !mc.options.hideGui)
            SubmarineHud.render(event.getGuiGraphics(), mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        // notifications in game; over screens they are drawn by onScreenRender
        if (mc.screen == null) Notifier.render(event.getGuiGraphics(), mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /** Draws notifications over any open screen except the tablet and the popup placement screen. */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen s = event.getScreen();
        // These two screens never get notifications from this handler.
        if (s instanceof TabletScreen || s instanceof PopupPlacementScreen) return;
        Notifier.render(event.getGuiGraphics(), s.width, s.height);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        PaintingsBridge.onScreenInit(event.getScreen());
    }

    @SubscribeEvent
    public static void onClientTickStart(ClientTickEvent.Pre event) {
        // Runs at the start of the tick, before FrontCamera.tick runs in the post-tick handler.
        FrontCamera.walk();
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        FrontCamera.onMovementInput(event);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        FrontCamera.onCameraAngles(event);
    }

    @SubscribeEvent
    public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        FrontCamera.onCameraDistance(event);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        FrontCamera.tick();
        VideoCall.tick();
        PhotoTransfers.tick();
        Notifier.tick();
        SkillsData.tick();
        QuestsData.tick();
        MobNoiseClient.tick();
        MusicPlayer.tick();
        var p = Minecraft.getInstance().player;
        // Stops playback outside demo mode when there is no player or Tablets.find comes back
        // empty. It runs after MusicPlayer.tick in the same tick.
        if (MusicPlayer.active() && !ClientPhoneState.demo && (p == null || Tablets.find(p).isEmpty()))
            MusicPlayer.stop(); // the player no longer carries a tablet
        while (OPEN_TABLET.consumeClick()) openFromKey();
    }

    /**
     * Defaults to the N key. Registered in ModBus.onKeys and read in onClientTick.
     */
    public static final KeyMapping OPEN_TABLET = new KeyMapping("key.syvalio.open_tablet",
            InputConstants.Type.KEYSYM, InputConstants.KEY_N, "key.categories.syvalio");

    private static void openFromKey() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or with a screen already open, the key does nothing.
        if (mc.player == null || mc.screen != null) return; // never over an open screen
        if (Tablets.find(mc.player).isEmpty()) {
            // no tablet found: say so above the hotbar
            mc.player.displayClientMessage(Component.translatable("key.syvalio.open_tablet.none"), true);
            return;
        }
        if (mc.player.isShiftKeyDown()) ClientHooks.openQuickLink(); // sneaking opens the quick link instead
        else ClientHooks.openTablet();
    }

    /**
     * Listens on the mod event bus, which carries setup and registration events.
     */
    @EventBusSubscriber(modid = "syvalio", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Runs straight away in the setup event. enqueueWork holds back the rest until the
            // main thread runs it.
            ClientPaths.migrate();
            event.enqueueWork(() -> {
                PonderIndex.addPlugin(new PocketPonder());
                // Both items get the same two properties, which their item models can read.
                for (Item item : new Item[]{ModItems.LINK_TABLET.get(), ModItems.PHONE.get()}) {
                    // dyed: 1 when the item carries a dye colour
                    ItemProperties.register(item, SyvaLio.id("dyed"),
                            (stack, world, holder, seed) -> stack.has(DataComponents.DYED_COLOR) ? 1f : 0f);
                    // offline: 1 when not synced (outside demo) or jammed; only for items held by the local player or no one
                    ItemProperties.register(item, SyvaLio.id("offline"), (stack, world, holder, seed) -> {
                        // Items held by anyone but the local player always read 0. A null holder
                        // falls through to the local phone state.
                        if (holder != null && holder != Minecraft.getInstance().player) return 0f;
                        // Reads 1 when neither synced nor demo is set, or when jammed is set;
                        // otherwise 0.
                        return (ClientPhoneState.synced || ClientPhoneState.demo) && !ClientPhoneState.jammed ? 0f : 1f;
                    });
                }
            });
        }

        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_TABLET);
        }

        @SubscribeEvent
        public static void onItemColors(RegisterColorHandlersEvent.Item event) {
            // tint layer 0 takes the dye colour, other layers stay untinted
            event.register((stack, tintIndex) -> tintIndex == 0
                            ? DyedItemColor.getOrDefault(stack, -1) : -1,
                    new ItemLike[]{ModItems.LINK_TABLET.get(), ModItems.PHONE.get()});
        }

        /** Resets the tablet's GUI texture check on every resource reload. */
        @SubscribeEvent
        public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast picks ResourceManagerReloadListener as the lambda's interface, so
            // resetGuiCheck runs after every resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) rm ->
                    TabletScreen.resetGuiCheck());
        }
    }

    // drop per-session client state when leaving a world
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every per-session cache and state holder, so nothing carries over into the next
        // world or server.
        ClientPhoneState.reset();
        MobNoiseClient.reset();
        QuestsData.reset();
        SubmarineInfo.reset();
        PhotoCache.clear();
        PaintingsBridge.clear();
        Notifier.clear();
        MusicPlayer.stop();
        PlayerHeads.clear();
        Screenshots.clear();
        PhotoTransfers.reset();
        TabletScreen.LIT.clear();
    }
}
