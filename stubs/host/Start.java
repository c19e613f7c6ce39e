/*
 * The host stand-in's start: what FML and Minecraft do for this mod, and no more (HOST.md). It
 * reads META-INF/neoforge.mods.toml, builds the mod bus and constructs the @Mod classes, registers
 * the @EventBusSubscriber classes found in the mod's classes, posts registration, payload, config
 * and client setup events, starts a server with a world folder, lets players join, attaches one
 * local client to one of them, carries every payload through its StreamCodec as bytes, ticks at 20
 * a second, renders the open screen and HUD into an image and reads typed commands (README) from
 * standard input.
 */
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public final class Start implements PacketDistributor.Network {

    /** An optional mod counts as loaded when its stand-in is on the class path (null: always). */
    private static final Map<String, String> OPTIONAL = new LinkedHashMap<>();
    static {
        OPTIONAL.put("create", "com.simibubi.create.Create");
        OPTIONAL.put("voicechat", "de.maxhenkel.voicechat.api.VoicechatApi");
        OPTIONAL.put("camera", "de.maxhenkel.camera.Main");
        OPTIONAL.put("exposure", "io.github.mortuusars.exposure.Exposure");
        OPTIONAL.put("curios", "top.theillusivec4.curios.api.CuriosApi");
        OPTIONAL.put("immersive_paintings", "net.conczin.immersive_paintings.client.gui.ImmersivePaintingScreen");
        OPTIONAL.put("create_garage", "fr.unstellary.skyport.api.GarageApi");
        OPTIONAL.put("puffish_skills", "net.puffish.skillsmod.client.SkillsClientMod");
        OPTIONAL.put("playerex", "com.bibireden.playerex.PlayerEx");
        OPTIONAL.put("mobsenses", null); // no API: the level records the game events mobs hear
        OPTIONAL.put("privatelink", "fr.unstellary.privatelink.network.ModeSwitchPacket");
        OPTIONAL.put("sound_physics_remastered", "com.sonicether.soundphysics.SoundPhysics");
        OPTIONAL.put("ftbquests", "dev.ftb.mods.ftbquests.client.ClientQuestFile");
        OPTIONAL.put("create_submarine", "com.maxenonyme.createsubmarine.CreateSubmarine");
    }

    /** Stand-ins that register their own content on the mod bus, as those mods would. */
    private static final String[] CONTENT = {"com.simibubi.create.AllBlocks", "de.maxhenkel.camera.Main",
            "io.github.mortuusars.exposure.Exposure", "com.maxenonyme.createsubmarine.CreateSubmarine",
            "com.bibireden.playerex.PlayerEx", "fr.unstellary.privatelink.network.ModeSwitchPacket",
            "net.conczin.immersive_paintings.ImmersivePaintings"};

    public final Path gameDir;
    public final IEventBus modBus = BusBuilder.builder().build();
    public ModContainer container;
    public MinecraftServer server;
    public Minecraft mc;
    /** Joined players by name, in join order; the local client is attached to {@link #local}. */
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public ServerPlayer local;
    public BufferedImage lastFrame;
    public boolean realTime;

    private final List<Class<?>> modClasses = new ArrayList<>();
    private final Queue<Runnable> toServer = new ArrayDeque<>();
    private final Queue<Runnable> toClient = new ArrayDeque<>();
    private int pauseTicks;
    private boolean sneaking;

    public Start(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static void main(String[] args) throws Exception {
        Path game = Path.of("run");
        Path world = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--game-dir")) game = Path.of(args[++i]);
            else if (args[i].equals("--world-file")) world = Path.of(args[++i]);
        }
        Start host = new Start(game.toAbsolutePath());
        host.realTime = true;
        WorldFile.load(world);
        host.load();
        host.openSound();
        host.startServer();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            while (!host.paused() && !lines.isEmpty()) {
                String line = lines.poll().trim();
                if (line.equals("quit")) {
                    host.stopServer();
                    System.exit(0);
                }
                host.command(line);
            }
            host.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    // ------------------------------------------------------------------ loading (FML's part)

    /** Reads the mods file, constructs the mods and posts registration, payloads, configs and client setup. */
    public void load() throws Exception {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(gameDir);
        Map<String, String> mod = readModsToml();
        container = new ModContainer(mod.get("modId"), mod.get("version"), modBus);
        List<ModContainer> mods = new ArrayList<>(List.of(container));
        for (Map.Entry<String, String> e : OPTIONAL.entrySet())
            if (e.getValue() == null || present(e.getValue())) mods.add(new ModContainer(e.getKey(), "1.0", null));
        ModList.set(new ModList(mods));
        Bootstrap.bootStrap();
        scanModClasses();
        for (Class<?> c : modClasses) {
            Mod m = c.getAnnotation(Mod.class);
            if (m == null) continue;
            // Only the first public constructor is used, and Dist is always CLIENT because the
            // client and the server share one process here. Any parameter other than IEventBus,
            // ModContainer or Dist is passed as null instead of being rejected.
            Constructor<?> k = c.getConstructors()[0];
            Object[] params = Arrays.stream(k.getParameterTypes())
                    .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null)
                    .toArray();
            k.newInstance(params);
        }
        for (Class<?> c : modClasses) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            // Subscribers are registered whatever Dist values their annotation lists, so
            // client-only subscribers also run when the code is on the server side. FML registers
            // a subscriber only when the running dist is among those values.
            if (s != null) (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        for (String c : CONTENT)
            if (present(c)) Class.forName(c).getMethod("register", IEventBus.class).invoke(null, modBus);
        for (ResourceKey<?> key : List.of(Registries.SOUND_EVENT, Registries.BLOCK, Registries.ITEM,
                Registries.ATTRIBUTE, Registries.MOB_EFFECT, Registries.BLOCK_ENTITY_TYPE, Registries.DATA_COMPONENT_TYPE,
                Registries.GAME_EVENT, Registries.CREATIVE_MODE_TAB))
            modBus.post(new RegisterEvent(cast(key)));
        modBus.post(new RegisterPayloadHandlersEvent());
        PacketDistributor.setNetwork(this);
        // Only CLIENT configs are loaded here, and startServer loads only SERVER configs, so
        // COMMON and STARTUP configs never load. FML loads those while the mods load.
        for (ModConfig c : container.getConfigs()) if (c.getType() == ModConfig.Type.CLIENT) c.load();
        mc = new Minecraft(gameDir.toFile(), new Window(960, 540, 2), new User("Player", UUID.randomUUID()));
        Screen.initHook = s -> NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(s));
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterColorHandlersEvent.Item());
        modBus.post(new RegisterClientReloadListenersEvent()).getListeners()
                .forEach(l -> l.onResourceManagerReload(mc.getResourceManager()));
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) { // what a creative player sees in each tab
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, RegistryAccess.BUILT_IN));
            tab.getDisplayItems().addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key(tab))).getEntries());
            if (!tab.getDisplayItems().isEmpty()) System.out.println("[creative tab] " + key(tab).location() + ": "
                    + tab.getDisplayItems().stream().map(Start::describe).collect(java.util.stream.Collectors.joining(", ")));
        }
    }

    /** An item as the tab shows it: its id, and its dyed colour when it has one. */
    private static String describe(ItemStack s) {
        var dye = s.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
        return s.getItem() + (dye == null ? "" : String.format(" #%06X", dye.rgb()));
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> cast(ResourceKey<?> k) {
        return (ResourceKey<T>) k;
    }

    private static ResourceKey<CreativeModeTab> key(CreativeModeTab tab) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, Start.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The [[mods]] entry of neoforge.mods.toml: modId and version. */
    private static Map<String, String> readModsToml() throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        try (InputStream in = Start.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IOException("META-INF/neoforge.mods.toml is missing");
            boolean inMods = false;
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                l = l.trim();
                // A line starting with "[" opens a table, and only lines inside [[mods]] are read.
                // The first value of each key is kept, and a single pair of surrounding quotes is
                // stripped. A line such as `modId="x" # note` keeps its trailing text, because
                // this is a line split and not a TOML parser.
                if (l.startsWith("[")) inMods = l.equals("[[mods]]");
                else if (inMods && l.contains("=")) {
                    String[] kv = l.split("=", 2);
                    out.putIfAbsent(kv[0].trim(), kv[1].trim().replaceAll("^\"|\"$", ""));
                }
            }
        }
        return out;
    }

    /** Every class of the mod, found the way FML scans a mod file. */
    private void scanModClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        Path root = Path.of(Start.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path p : files) {
            String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
            modClasses.add(Class.forName(name, false, Start.class.getClassLoader()));
        }
    }

    private void openSound() {
        try {
            long device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
            if (device == 0) throw new IllegalStateException("no OpenAL device");
            long context = ALC10.alcCreateContext(device, (int[]) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
        } catch (Throwable t) {
            System.out.println("[sound] OpenAL unavailable: " + t.getMessage());
        }
    }

    // ------------------------------------------------------------------ server

    public void startServer() throws Exception {
        EffectiveSide.set(LogicalSide.SERVER);
        server = new MinecraftServer(gameDir.resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        for (ModConfig c : container.getConfigs()) if (c.getType() == ModConfig.Type.SERVER) c.load();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        List<Object> plugins = new ArrayList<>();
        for (Class<?> c : modClasses)
            if (c.isAnnotationPresent(de.maxhenkel.voicechat.api.ForgeVoicechatPlugin.class))
                plugins.add(c.getConstructor().newInstance());
        de.maxhenkel.voicechat.Voicechat.start(server, plugins.stream()
                .map(p -> (de.maxhenkel.voicechat.api.VoicechatPlugin) p).toList());
        EffectiveSide.set(LogicalSide.CLIENT);
    }

    public void stopServer() {
        if (mc.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        onServer(() -> {
            for (ServerPlayer p : new ArrayList<>(players.values())) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                server.getPlayerList().remove(p);
            }
            server.saveEverything();
            de.maxhenkel.voicechat.Voicechat.stop();
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
            ServerLifecycleHooks.setCurrentServer(null);
        });
    }

    /** A player joins with an empty inventory at the origin; the first one gets the local client. */
    public void join(String name, boolean op) {
        EffectiveSide.set(LogicalSide.SERVER);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        // Every player joins at 0.5, 64, 0.5 with an empty inventory, and an op always gets level
        // 4. Vanilla places a new player at the world spawn and restores any saved player data.
        p.setPos(0.5, 64, 0.5);
        if (op) server.getPlayerList().op(profile, 4);
        server.getPlayerList().placeNewPlayer(p);
        players.put(name, p);
        EffectiveSide.set(LogicalSide.CLIENT);
        if (local == null) attach(p);
        else {
            mc.level.addPlayer(new RemotePlayer(mc.level, profile));
            mc.connection.addPlayer(profile);
        }
        onServer(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p)));
    }

    /** Attaches the local client to a joined player (logging the client out of the previous one). */
    public void attach(ServerPlayer p) {
        if (mc.player != null) {
            mc.setScreen(null);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        local = p;
        mc.setUser(new User(p.getGameProfile().getName(), p.getUUID()));
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, p.getGameProfile());
        mc.connection = new ClientPacketListener();
        mc.level.addPlayer(mc.player);
        server.overworld().blockStates().forEach((pos, state) -> mc.level.setBlock(pos, state, 3)); // the chunks sent at login
        for (ServerPlayer o : players.values()) {
            mc.connection.addPlayer(o.getGameProfile());
            if (o != p) mc.level.addPlayer(new RemotePlayer(mc.level, o.getGameProfile()));
        }
        syncLocal();
    }

    /** What the server tells the client of its own player: inventory, position, sneaking, op level. */
    private void syncLocal() {
        if (local == null || mc.player == null) return;
        // The whole server inventory, the position, the sneak state and the op level are copied
        // onto the client player on every tick, not only when they change. Any change the client
        // makes to its own inventory is overwritten by the next tick.
        for (int i = 0; i < local.getInventory().getContainerSize(); i++)
            mc.player.getInventory().setItem(i, carry(local.getInventory().getItem(i)));
        mc.player.getInventory().selected = local.getInventory().selected;
        mc.player.setPos(local.getX(), local.getY(), local.getZ());
        mc.player.setShiftKeyDown(local.isShiftKeyDown());
        mc.player.setPermissionLevel(local.getPermissionLevel());
        for (Player c : mc.level.players())
            for (ServerPlayer s : players.values())
                if (c != mc.player && c.getUUID().equals(s.getUUID())) c.setPos(s.getX(), s.getY(), s.getZ());
    }

    // ------------------------------------------------------------------ network

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        sendAs(local, payload);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = carry(payload, PayloadRegistrar.Direction.TO_CLIENT);
        // Only the local player's client receives payloads, and they run in order on the next tick
        // through toClient. For any other player the decoded payload is only printed, cut to 300
        // characters, and no handler runs.
        if (player == local) {
            toClient.add(handling(copy, mc.player));
        } else {
            String text = String.valueOf(copy);
            System.out.println("[to " + player.getGameProfile().getName() + "] " + copy.type().id() + " "
                    + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        }
    }

    /** A stack as a slot update brings it to the client: a copy, through the item's stream codec. */
    private static ItemStack carry(ItemStack stack) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        return ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
    }

    /** Encodes the payload to bytes with its registered codec and decodes it again, as the wire does. */
    private CustomPacketPayload carry(CustomPacketPayload payload, PayloadRegistrar.Direction dir) {
        PayloadRegistrar.Entry<?> e = PayloadRegistrar.get(payload.type().id());
        if (e == null || e.direction() != dir)
            throw new IllegalStateException("payload not registered " + dir + ": " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        e.encode(buf, payload);
        CustomPacketPayload out = e.decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("payload " + payload.type().id() + " left bytes unread");
        return out;
    }

    /** The registered handler's work for a received payload, the player being its sender or receiver. */
    private static Runnable handling(CustomPacketPayload payload, Player player) {
        IPayloadContext context = new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run(); // the handler already runs on the receiving side's main thread
                return CompletableFuture.completedFuture(null);
            }
        };
        // The handler is looked up again when the work runs, not when the payload was queued.
        return () -> PayloadRegistrar.get(payload.type().id()).handle(payload, context);
    }

    // ------------------------------------------------------------------ ticking and frames

    private boolean paused() {
        return pauseTicks > 0;
    }

    /** One server tick, one client tick, one frame. */
    public void tick() {
        if (pauseTicks > 0) pauseTicks--;
        EffectiveSide.set(LogicalSide.SERVER);
        drain(toServer);
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        for (ServerLevel l : server.getAllLevels()) {
            for (var e : l.gameEvents) System.out.println("[game event] " + e.event() + " at " + e.pos());
            l.gameEvents.clear();
        }
        EffectiveSide.set(LogicalSide.CLIENT);
        if (mc.player == null) return;
        syncLocal();
        drain(toClient);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.level.tick();
        mc.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame();
    }

    private static void drain(Queue<Runnable> q) {
        for (Runnable r; (r = q.poll()) != null; ) r.run();
    }

    /** Renders one frame: frame events, the HUD events, the open screen, into an image. */
    public void frame() {
        GuiGraphics g = mc.beginFrame();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        // Only the AFTER_LEVEL stage is posted, and no level is drawn, so the image holds only
        // what HUD, screen and frame listeners draw. The screen is always rendered with a partial
        // tick of 0.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        if (mc.screen != null) {
            int mx = (int) mc.mouseHandler.xpos(), my = (int) mc.mouseHandler.ypos();
            mc.screen.render(g, mx, my, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, g));
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        lastFrame = mc.endFrame(g);
    }

    // ------------------------------------------------------------------ typed commands

    /** Runs one typed command line (README lists them). */
    public void command(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "as" -> { // a client connecting: the server sends what it sends at login
                    // Attaching again posts PlayerLoggedInEvent a second time for a player who
                    // already joined, standing in for a reconnect.
                    attach(player(a[1]));
                    onServer(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(local)));
                }
                case "give" -> give(a);
                case "clear" -> local.getInventory().setItem(a.length > 1 ? Integer.parseInt(a[1]) : local.getInventory().selected, ItemStack.EMPTY);
                case "tooltip" -> {
                    syncLocal();
                    // Only the hover name and the item's appendHoverText lines are printed, with
                    // an empty context and the NORMAL flag. The lines that come from data
                    // components, such as enchantments and attributes, are left out.
                    tooltip(mc.player.getMainHandItem());
                }
                case "select" -> local.getInventory().selected = Integer.parseInt(a[1]);
                case "use" -> use(a);
                case "place" -> {
                    onServer(() -> server.overworld().setBlock(pos(a, 2), block(a[1]).defaultBlockState(), 3));
                    mc.level.setBlock(pos(a, 2), block(a[1]).defaultBlockState(), 3); // the chunk update the client gets
                }
                case "break" -> {
                    onServer(() -> server.overworld().removeBlock(pos(a, 1), false));
                    mc.level.removeBlock(pos(a, 1), false);
                }
                case "move" -> local.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "key" -> key(a[1], a.length > 2 ? a[2] : "tap");
                case "type" -> line.substring(5).chars().forEach(c -> mc.keyboardHandler.charTyped((char) c, 0));
                case "mouse" -> mouse(a);
                case "click" -> {
                    mouse(new String[]{"mouse", "press", a[1], a[2], a.length > 3 ? a[3] : "0"});
                    mouse(new String[]{"mouse", "release", a[1], a[2], a.length > 3 ? a[3] : "0"});
                }
                case "scroll" -> mc.mouseHandler.scroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
                case "drop" -> mc.mouseHandler.drop(Arrays.stream(a).skip(1).map(s -> Path.of(s).toAbsolutePath()).toList());
                case "cmd" -> onServer(() -> server.getCommands().performPrefixedCommand(
                        local.createCommandSourceStack(), line.substring(4)));
                case "tick" -> tickOrPause(Integer.parseInt(a[1]));
                // With a waiting time of 1.5 seconds, 1.5 × 20 = 30 ticks are run, or counted for
                // pausing in real time. During that pause main stops reading input, but ticking
                // continues.
                case "wait" -> tickOrPause((int) Math.round(Double.parseDouble(a[1]) * 20));
                case "shot" -> shot(Path.of(a[1]));
                case "config" -> mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                        .createScreen(container, mc.screen)); // the mods list's Config button
                case "upload" -> upload(player(a[1]), player(a[2]).getUUID(), read(a[3]));
                case "value" -> onServer(() -> System.out.println("[host] value box: " + com.simibubi.create.foundation.blockEntity.behaviour
                        .ValueSettingsBehaviour.click(local, pos(a, 1), Direction.valueOf(a[4].toUpperCase()), Integer.parseInt(a[5]))));
                case "train" -> onServer(() -> System.out.println("[host] train " + a[1] + (com.simibubi.create.content.trains
                        .GlobalRailwayManager.moveTrain(a[1], a[2].equals("-") ? null : line.split("\\s+", 3)[2]) ? " moved" : ": unknown train or station")));
                case "video" -> sendAs(player(a[1]), new fr.syvalio.network.Packets.VideoFrame(read(a[2])));
                case "event" -> onServer(() -> System.out.println("[host] event " + a[1] + " " + a[2] + (worldEvent(a) ? " done" : ": unknown")));
                case "share" -> share(player(a[1]), Path.of(a[2]));
                case "talk" -> talk(player(a[1]), Path.of(a[2]));
                default -> System.out.println("[host] unknown command: " + a[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] " + line + ": " + e);
        }
    }

    private static byte[] read(String file) {
        try {
            return Files.readAllBytes(Path.of(file));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A payload from a joined player who has no client, as his client would send it. */
    private void sendAs(ServerPlayer from, CustomPacketPayload payload) {
        CustomPacketPayload copy = carry(payload, PayloadRegistrar.Direction.TO_SERVER);
        toServer.add(handling(copy, from));
    }

    /** upload NAME TO FILE: his phone answers the photo relay, FILE going to TO in chunks as PhotoTransfers sends them. */
    private void upload(ServerPlayer from, UUID to, byte[] photo) {
        String id = fr.syvalio.photo.PhotoCodec.idOf(photo);
        // With a 65,000-byte photo, (65000 + 29999) / 30000 = 3 chunks are sent, covering bytes
        // 0–29,999, 30,000–59,999 and 60,000–64,999.
        int n = (photo.length + 29999) / 30000;
        for (int i = 0; i < n; i++)
            sendAs(from, new fr.syvalio.network.Packets.PhotoChunk(to, id, i, n,
                    Arrays.copyOfRange(photo, i * 30000, Math.min(photo.length, (i + 1) * 30000))));
    }

    /** event depth SUB METRES | impound VEHICLE | xp CATEGORY AMOUNT | levelup LEVELS: a change in another mod's world state. */
    private boolean worldEvent(String[] a) {
        return switch (a[1]) {
            case "depth" -> com.maxenonyme.createsubmarine.submarine.system.SubmarinePressureSystem
                    .setDepth(UUID.fromString(a[2]), Integer.parseInt(a[3]));
            case "impound" -> fr.unstellary.skyport.api.GarageApi.impound(server, a[2]);
            case "xp" -> net.puffish.skillsmod.client.SkillsClientMod.getInstance() != null
                    && net.puffish.skillsmod.client.SkillsClientMod.getInstance().addExperience(ResourceLocation.parse(a[2]), Integer.parseInt(a[3]));
            case "levelup" -> com.bibireden.playerex.state.ClientPlayerExState.levelUp(Integer.parseInt(a[2]));
            default -> false;
        };
    }

    /** share NAME FILE: his tablet shares music, FILE going out in 20 ms Opus frames, then a stop, as MusicPlayer sends them. */
    private void share(ServerPlayer from, Path wav) {
        var opus = de.maxhenkel.voicechat.Voicechat.get().createEncoder(de.maxhenkel.voicechat.api.opus.OpusEncoderMode.AUDIO);
        feed(from, readWav(wav), frame -> handling(carry(new fr.syvalio.network.Packets.MusicFrame(opus.encode(frame)),
                PayloadRegistrar.Direction.TO_SERVER), from).run(), () -> handling(carry(new fr.syvalio.network.Packets.MusicStop(),
                PayloadRegistrar.Direction.TO_SERVER), from).run());
    }

    /** talk NAME FILE: he speaks FILE into his voice chat microphone. */
    private void talk(ServerPlayer from, Path wav) {
        feed(from, readWav(wav), frame -> de.maxhenkel.voicechat.Voicechat.get().talk(from.getUUID(), frame), () -> {
        });
    }

    /** A 48 kHz mono 16-bit WAV file as samples. */
    private static short[] readWav(Path wav) {
        try (javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(wav.toFile())) {
            if (in.getFormat().getSampleRate() != 48000 || in.getFormat().getChannels() != 1 || in.getFormat().getSampleSizeInBits() != 16)
                throw new IllegalArgumentException("not a 48 kHz mono 16-bit WAV: " + in.getFormat());
            short[] pcm = new short[(int) in.getFrameLength()];
            java.nio.ByteBuffer.wrap(in.readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        } catch (IOException | javax.sound.sampled.UnsupportedAudioFileException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Hands the samples on in 20 ms frames, one every 20 ms on the server thread, then the end. */
    private void feed(ServerPlayer from, short[] pcm, java.util.function.Consumer<short[]> frame, Runnable end) {
        Thread feed = new Thread(() -> {
            // Each frame holds 960 samples, which is 20 ms at 48 kHz. Any remainder shorter than a
            // frame is dropped, and the end callback still runs after the last whole frame.
            for (int i = 0; i + 960 <= pcm.length; i += 960) {
                short[] f = Arrays.copyOfRange(pcm, i, i + 960);
                server.execute(() -> frame.accept(f));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            server.execute(end);
        }, "audio of " + from.getGameProfile().getName());
        feed.setDaemon(true);
        feed.start();
    }

    /**
     * When realTime is off, the ticks run right away. When it is on, they are added to pauseTicks,
     * and main reads no new commands until the loop has ticked them away.
     */
    private void tickOrPause(int ticks) {
        if (realTime) pauseTicks += ticks;
        else for (int i = 0; i < ticks; i++) tick();
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no joined player " + name);
        return p;
    }

    private void onServer(Runnable r) {
        EffectiveSide.set(LogicalSide.SERVER);
        try {
            r.run();
        } finally {
            EffectiveSide.set(LogicalSide.CLIENT);
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("unknown item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static Block block(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.BLOCK.containsKey(rl)) throw new IllegalArgumentException("unknown block " + id);
        return BuiltInRegistries.BLOCK.get(rl);
    }

    /** give ITEM [COUNT] [belt|head|chest|legs|feet]: into the inventory (the held slot first when empty), a Curios belt slot, or worn. */
    private void give(String[] a) {
        int count = a.length > 2 && a[2].matches("\\d+") ? Integer.parseInt(a[2]) : 1;
        ItemStack stack = new ItemStack(item(a[1]), count);
        if (a[a.length - 1].equals("belt")) {
            top.theillusivec4.curios.api.CuriosApi.equip(local, "belt", 0, stack);
        } else if (a[a.length - 1].matches("head|chest|legs|feet")) {
            local.setItemSlot(net.minecraft.world.entity.EquipmentSlot.valueOf(a[a.length - 1].toUpperCase()), stack);
        } else if (local.getInventory().getSelected().isEmpty()) {
            local.getInventory().setItem(local.getInventory().selected, stack);
        } else {
            local.getInventory().add(stack);
        }
    }

    /** The item's tooltip as the inventory shows it on hover: its name, then the item's own lines. */
    private static void tooltip(ItemStack stack) {
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, net.minecraft.world.item.TooltipFlag.NORMAL);
        lines.forEach(l -> System.out.println("[tooltip] " + l.getString()));
    }

    /** use [sneak] [on X Y Z [FACE]]: the held item, on the client, then on the server, as a click does. */
    private void use(String[] a) {
        List<String> args = new ArrayList<>(Arrays.asList(a).subList(1, a.length));
        boolean sneak = args.remove("sneak");
        local.setShiftKeyDown(sneak);
        syncLocal();
        int on = args.indexOf("on");
        BlockHitResult hit = null;
        if (on >= 0) {
            BlockPos p = pos(args.toArray(String[]::new), on + 1);
            Direction face = args.size() > on + 4 ? Direction.valueOf(args.get(on + 4).toUpperCase()) : Direction.UP;
            hit = new BlockHitResult(new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5), face, p, false);
        }
        InteractionResult client = hit != null
                ? local.gameMode.useItemOn(mc.player, mc.level, mc.player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND, hit)
                : InteractionResult.PASS;
        if (!client.consumesAction())
            local.gameMode.useItem(mc.player, mc.level, mc.player.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        BlockHitResult h = hit;
        onServer(() -> {
            InteractionResult r = h != null
                    ? local.gameMode.useItemOn(local, local.serverLevel(), local.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND, h)
                    : InteractionResult.PASS;
            if (!r.consumesAction())
                local.gameMode.useItem(local, local.serverLevel(), local.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        });
        // Sneaking goes back to the state held by the key command, so a "use sneak" lasts for that
        // one use only.
        local.setShiftKeyDown(sneaking);
    }

    /** key NAME|CODE [tap|down|up]; "sneak" as a key holds or releases sneaking. */
    private void key(String name, String how) {
        if (name.equals("sneak")) {
            sneaking = !how.equals("up");
            local.setShiftKeyDown(sneaking);
            syncLocal();
            return;
        }
        // A name made only of digits, with an optional leading minus, is used as a raw key code.
        // Any other name goes through InputConstants. With "tap", a key press is sent and then a
        // key release.
        int code = name.matches("-?\\d+") ? Integer.parseInt(name) : InputConstants.getKey(name).getValue();
        if (!how.equals("up")) mc.keyboardHandler.keyPress(code, 0);
        if (!how.equals("down")) mc.keyboardHandler.keyRelease(code, 0);
    }

    /** mouse press|move|release X Y [BUTTON] */
    private void mouse(String[] a) {
        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]);
        int button = a.length > 4 ? Integer.parseInt(a[4]) : 0;
        switch (a[1]) {
            case "press" -> mc.mouseHandler.press(x, y, button);
            case "move" -> mc.mouseHandler.move(x, y);
            case "release" -> mc.mouseHandler.release(x, y, button);
            default -> throw new IllegalArgumentException("mouse press|move|release");
        }
    }

    private void shot(Path file) {
        frame();
        try {
            file = gameDir.resolve(file);
            Files.createDirectories(file.getParent());
            ImageIO.write(lastFrame, "png", file.toFile());
            System.out.println("[host] saved " + file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
