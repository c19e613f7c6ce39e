/*
 * Stand-in for Minecraft's client singleton. The host creates it (new Minecraft(...) sets the
 * instance), attaches player, level and connection, runs tick() once per client tick and draws
 * frames through renderFrame. Tasks given to execute wait for the next tick, as on the real
 * render thread.
 */
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final File gameDirectory;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    /** Set by the host while a local client is connected (payloads can be sent). */
    public ClientPacketListener connection;

    private final Window window;
    private User user;
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ResourceManager resourceManager = ResourceManager.classpath();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final SkinManager skinManager = new SkinManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    public Minecraft(File gameDirectory, Window window, User user) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.user = user;
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    /** The host signs in the account of the player the client is attached to. */
    public void setUser(User user) {
        this.user = user;
    }

    /** Closes the old screen (removed) and opens the new one at the GUI-scaled window size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** One client tick: the queued tasks, then the open screen's tick. */
    public void tick() {
        while (true) {
            Runnable r;
            synchronized (tasks) {
                r = tasks.poll();
            }
            if (r == null) break;
            r.run();
        }
        if (screen != null) screen.tick();
    }

    /**
     * Starts a frame: the camera is placed (its events posted), then a new image of the window's
     * size, with a plain sky over ground where a level is loaded (there is no world renderer) and
     * black otherwise, and the GuiGraphics drawing into it.
     */
    public GuiGraphics beginFrame() {
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(this, image);
        int w = g.guiWidth(), h = g.guiHeight();
        if (player != null) gameRenderer.getMainCamera().setup(this);
        if (level != null) {
            g.fillGradient(0, 0, w, h * 3 / 5, 0xFF78A7FF, 0xFFC0D8FF);
            g.fill(0, h * 3 / 5, w, h, 0xFF5D8A3A);
        } else {
            g.fill(0, 0, w, h, 0xFF000000);
        }
        return g;
    }

    /** Ends the frame: its image becomes the one Screenshot takes, and is returned. */
    public BufferedImage endFrame(GuiGraphics g) {
        Screenshot.setLastFrame(g.image());
        if (GuiGraphics.current == g) GuiGraphics.current = null;
        return g.image();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public MinecraftSessionService getMinecraftSessionService() {
        return sessionService;
    }
}
