/*
 * Drives the tablet and phone screen with TestGame commands (join, as, give, use, key, click,
 * tick) and checks the open screen, client-side static state, the per-account files under
 * config/syvalio/apps and the server's item data. Tests share static state such as
 * ClientPhoneState.lastNotice, SettingsApp.settingsTab, HomeLayout.widgets and the SnakeGame
 * fields, so each test joins its own player names. The screen helper fails early when no tablet is
 * open, apps builds a per-account file path, and read waits for files that are saved off the main
 * thread. Click coordinates are positions on the shell's layout.
 */
package fr.syvalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;
import fr.syvalio.registry.ModItems;
import fr.syvalio.server.PhoneDirectory;
import fr.syvalio.server.PhoneService;

import host.Start;
import host.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

/** The tablet shell and its own apps (J02 to J11), driven as the start drives them. */
class ShellTest {

    /**
     * assertInstanceOf returns the cast screen, so a test fails here rather than with a
     * ClassCastException or NullPointerException when the device is closed.
     */
    private static TabletScreen screen(Start h) {
        return assertInstanceOf(TabletScreen.class, h.mc.screen);
    }

    /**
     * The suffix is appended straight after the UUID, so ".txt" gives "<uuid>.txt" and
     * "-snake.txt" gives "<uuid>-snake.txt".
     */
    private static Path apps(Start h, String file) {
        return h.gameDir.resolve("config/syvalio/apps").resolve(h.local.getUUID() + file);
    }

    /** The files are written off the main thread; waits a little for them. */
    private static String read(Path f) throws Exception {
        // Polls at most 50 times, 20 ms apart (about one second); if the file never appears,
        // readString throws and the test fails.
        for (int i = 0; i < 50 && !Files.exists(f); i++) Thread.sleep(20);
        // The file can exist before its writer has finished, so a short pause makes a half-written
        // read less likely.
        Thread.sleep(50);
        return Files.readString(f);
    }

    /** J02: key N without and with a device, sneak-use, Esc on home, the phone layout, tooltips. */
    @Test
    void keyAndItemOpenTheDevice() throws Exception {
        // The player has no device yet, so key N must leave the screen empty.
        Start h = TestGame.run("join sh_open", "as sh_open", "key n", "tick 2");
        assertNull(h.mc.screen);
        h.command("give syvalio:link_tablet");
        h.command("key n");
        h.command("tick 2");
        // The link tablet opens with phone false, which is the tablet layout.
        assertFalse(screen(h).phone);
        h.command("key escape");
        assertNull(h.mc.screen);
        // Link is not installed: sneak-use falls back to home with a notice
        h.command("use sneak");
        h.command("tick 2");
        assertEquals(TabletScreen.App.HOME, screen(h).app);
        assertEquals(Tr.t("ui.locked.install", TabletScreen.App.LINK.title()), ClientPhoneState.lastNotice);
        TestGame.run("key escape", "join sh_phone", "as sh_phone", "give syvalio:phone", "use", "tick 2");
        assertTrue(screen(h).phone);
        List<Component> tip = new ArrayList<>();
        // Both items get the same held stack and an empty context; the expected counts, 4 and 3,
        // are the lines each item's appendHoverText adds.
        Item.TooltipContext ctx = Item.TooltipContext.EMPTY;
        ModItems.LINK_TABLET.get().appendHoverText(h.local.getMainHandItem(), ctx, tip, TooltipFlag.NORMAL);
        assertEquals(4, tip.size());
        tip.clear();
        ModItems.PHONE.get().appendHoverText(h.local.getMainHandItem(), ctx, tip, TooltipFlag.NORMAL);
        assertEquals(3, tip.size());
        h.command("key escape");
    }

    /** J03: Esc leaves a phone contacts sub-page first, then goes home; a missing app is refused. */
    @Test
    void escapeGoesBackOneLevelThenHome() throws Exception {
        Start h = TestGame.run("join sh_back", "as sh_back", "give syvalio:phone", "use", "tick 2");
        TabletScreen s = screen(h);
        s.openApp(TabletScreen.App.CONTACTS);
        // Opens the add sub-page directly, so the first Esc has a level to leave before it goes
        // home.
        s.contacts.phoneAdd = true;
        h.command("key escape");
        assertEquals(TabletScreen.App.CONTACTS, s.app);
        assertFalse(s.contacts.phoneAdd);
        h.command("key escape");
        assertEquals(TabletScreen.App.HOME, s.app);
        // MUSIC is not installed on this account, so openApp stays on HOME and posts the locked
        // notice instead.
        s.openApp(TabletScreen.App.MUSIC);
        assertEquals(TabletScreen.App.HOME, s.app);
        assertEquals(Tr.t("ui.locked.install", TabletScreen.App.MUSIC.title()), ClientPhoneState.lastNotice);
        h.command("key escape");
        assertNull(h.mc.screen);
    }

    /** J04: install from the Store (the gauge runs), uninstall with two taps; kept per account. */
    @Test
    void storeInstallsAndUninstalls() throws Exception {
        Start h = TestGame.run("join sh_store", "as sh_store", "give syvalio:link_tablet", "use", "tick 2");
        screen(h).openApp(TabletScreen.App.STORE);
        h.command("tick 1");
        h.command("click 343 118"); // Calls: Install
        h.command("tick 1");
        // installing() names the app while the gauge runs; sleeping past INSTALL_MS lets the next
        // tick finish the install.
        assertEquals(TabletScreen.App.CALLS, AppStore.installing());
        Thread.sleep(AppStore.INSTALL_MS + 100);
        h.command("tick 1");
        // The apps file marks an installed app with "+" and, after the uninstall below, the same
        // app with "=".
        assertTrue(read(apps(h, ".txt")).contains("+CALLS"));
        h.command("click 343 118"); // Uninstall, then Sure?
        h.command("tick 1");
        // The first tap only asks "Sure?", so the app is still installed until the second tap.
        assertTrue(AppStore.isInstalled(TabletScreen.App.CALLS));
        h.command("click 343 118");
        h.command("tick 1");
        assertFalse(AppStore.isInstalled(TabletScreen.App.CALLS));
        assertTrue(read(apps(h, ".txt")).contains("=CALLS"));
        h.command("key escape");
        h.command("key escape");
    }

    /** J05 and J06: icons layout, an icon dragged last, a widget removed; wallpaper colour; kept across accounts. */
    @Test
    void homeLayoutAndWallpaperAreKept() throws Exception {
        // sh_other is joined so that switching to it and back later reloads this account's saved
        // layout.
        Start h = TestGame.run("join sh_home", "join sh_other", "as sh_home", "give syvalio:link_tablet", "use", "tick 2");
        TabletScreen s = screen(h);
        s.openApp(TabletScreen.App.SETTINGS);
        // settingsTab is static, so setting it picks the wallpaper tab before the clicks land.
        SettingsApp.settingsTab = 3;
        TestGame.run("tick 1", "click 231 100", "tick 1", "click 138 137", "tick 1"); // icons layout, third colour
        // The third swatch is index 2; the file stores the colour as lowercase hex with no prefix.
        assertEquals(Wallpaper.COLOURS[2], Wallpaper.colour);
        assertTrue(read(apps(h, "_wallpaper.txt")).contains("colour=16291f"));
        s.openApp(TabletScreen.App.HOME);
        // Pressing, waiting 600 ms, then dragging to x 350 and releasing moves the icon to the end
        // and leaves the home screen in edit mode.
        TestGame.run("tick 1", "mouse press 126 96");
        Thread.sleep(600); // long press
        TestGame.run("tick 1", "mouse move 350 96", "tick 1", "mouse release 350 96", "tick 1");
        assertTrue(s.home.editing);
        TestGame.run("click 190 117", "tick 1"); // x on the music widget
        assertEquals(List.of(HomeLayout.Widget.MESSAGES, HomeLayout.Widget.VOICE), HomeLayout.widgets);
        String saved = read(apps(h, "-accueil.txt"));
        assertTrue(saved.contains("tablet=icons") && saved.contains(",MESSAGES\n"), saved);
        // Switching account and back reloads the files; the dragged app is still last and the
        // removed widget is still absent.
        TestGame.run("as sh_other", "as sh_home", "give syvalio:link_tablet", "use", "tick 1");
        assertEquals(TabletScreen.App.MESSAGES, HomeApp.homeApps().get(HomeApp.homeApps().size() - 1));
        assertFalse(HomeLayout.widgets.contains(HomeLayout.Widget.MUSIC));
        h.command("key escape");
    }

    /** J07 and J08: ringtone, volume, popup placement; the shell colour dyes the server's item. */
    @Test
    void notificationAndGeneralSettings() throws Exception {
        Start h = TestGame.run("join sh_set", "as sh_set", "give syvalio:link_tablet", "use", "tick 2");
        TabletScreen s = screen(h);
        s.openApp(TabletScreen.App.SETTINGS);
        SettingsApp.settingsTab = 0;
        TestGame.run("tick 1", "click 191 185", "tick 2"); // red swatch
        // getTextureDiffuseColor carries alpha in the top byte; the mask keeps only the 24 RGB
        // bits the dyed item colour is compared against.
        int red = DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF;
        // The click reaches the server, which dyes the held stack; true is the component's
        // show-in-tooltip flag.
        assertEquals(new DyedItemColor(red, true), h.local.getMainHandItem().get(DataComponents.DYED_COLOR));
        assertEquals(red, s.shell());
        SettingsApp.settingsTab = 1;
        TestGame.run("tick 1", "click 337 100", "tick 1", "click 329 130", "tick 1"); // next ringtone, volume -
        String props = read(apps(h, "-notifications.properties"));
        assertTrue(props.contains("sound.message=bell") && props.contains("volume=0.9"), props);
        // Three taps on the previous ringtone go back past "none"; the last sound played is the
        // preview of the ringtone reached.
        TestGame.run("click 253 100", "tick 1", "click 253 100", "tick 1", "click 253 100", "tick 1"); // back past none
        assertEquals("create:package_pop", h.mc.getSoundManager().played().getLast().getLocation().toString());
        TestGame.run("click 356 190", "tick 1");
        assertInstanceOf(PopupPlacementScreen.class, h.mc.screen);
        // The card is dragged from the top right to the left edge, where its x becomes 0.
        TestGame.run("mouse press 380 20", "mouse move 60 120", "mouse release 60 120", "tick 1");
        assertEquals(0f, NotifSettings.x);
        h.command("key escape");
        // Esc on the placement screen returns to the same TabletScreen instance, not to a new one.
        assertEquals(s, h.mc.screen);
        assertTrue(read(apps(h, "-notifications.properties")).contains("popup.x=0.0"));
        // no device: the server refuses the shell colour with a notice
        h.local.getInventory().setItem(h.local.getInventory().selected, net.minecraft.world.item.ItemStack.EMPTY);
        s.settings.setShell(0x123456);
        h.command("tick 2");
        assertEquals("syvalio.notice.need_tablet_shell", ClientPhoneState.lastNoticeKey);
    }

    /** J09: Snake steered to food scores; a wall ends it and the best score is kept. */
    @Test
    void snakeScoresAndKeepsTheBest() throws Exception {
        Start h = TestGame.run("join sh_snake", "as sh_snake", "give syvalio:link_tablet", "use", "tick 2");
        AppStore.installAll();
        screen(h).openApp(TabletScreen.App.SNAKE);
        TestGame.run("tick 1", "key right", "tick 1");
        // Greedy steering, at most 3000 steps, until the score reaches 2 or the game stops. Cells
        // are row * COLS + col; with COLS 20, head 25 is column 5, row 1, and food 47 is column 7,
        // row 2, so fx is 2 and the key is right unless the snake moves left (dx -1). A reversal
        // is never chosen; when only reversals would close the gap, it turns down on the same row
        // and right otherwise.
        for (int i = 0; i < 3000 && SnakeGame.state == SnakeGame.State.PLAYING && SnakeGame.score < 2; i++) {
            int head = SnakeGame.body.peekFirst(), cols = SnakeGame.COLS;
            int fx = SnakeGame.food % cols - head % cols, fy = SnakeGame.food / cols - head / cols;
            String k = fx > 0 && SnakeGame.dx != -1 ? "right" : fx < 0 && SnakeGame.dx != 1 ? "left"
                    : fy > 0 && SnakeGame.dy != -1 ? "down" : fy < 0 && SnakeGame.dy != 1 ? "up" : fy == 0 ? "down" : "right";
            TestGame.run("key " + k, "tick 1");
        }
        assertTrue(SnakeGame.score >= 1);
        h.command("key space");
        // The body is copied so its length can be compared after 20 paused ticks.
        int[] before = SnakeGame.body.stream().mapToInt(Integer::intValue).toArray();
        h.command("tick 20");
        assertEquals(SnakeGame.State.PAUSED, SnakeGame.state);
        assertEquals(before.length, SnakeGame.body.size());
        // Up resumes the snake, and 300 ticks are enough for it to hit a wall; the best score is
        // saved as a bare number.
        TestGame.run("key up", "tick 300");
        assertEquals(SnakeGame.State.OVER, SnakeGame.state);
        assertEquals(String.valueOf(SnakeGame.score), read(apps(h, "-snake.txt")).trim());
        h.command("key escape");
        h.command("key escape");
    }

    /** J10: a message to a player out of the tablet shows a popup card on the HUD with its sound. */
    @Test
    void messagePopsUpOnTheHud() throws Exception {
        Start h = TestGame.run("join sh_na", "join sh_nb", "as sh_nb", "give syvalio:phone", "as sh_na", "give syvalio:phone", "tick 2");
        // The card box is in 480 by 270 GUI units and the frame is sampled at twice that, 20 by 10
        // pixels inside the card's corner.
        int[] box = Notifier.box(480, 270);
        int before = h.lastFrame.getRGB(box[0] * 2 + 20, box[1] * 2 + 10);
        int sounds = h.mc.getSoundManager().played().size();
        String number = PhoneDirectory.get(h.server).byUuid(h.local.getUUID()).orElseThrow().number();
        // sh_nb sends to sh_na, who holds a phone but has no screen open, so the message must come
        // as a HUD card.
        PhoneService.sendMessage(h.players.get("sh_nb"), new Packets.SendMessage(null, number, "hello", ""));
        h.command("tick 2");
        Thread.sleep(600); // the card slides in
        h.command("tick 1");
        assertNotEquals(before, h.lastFrame.getRGB(box[0] * 2 + 20, box[1] * 2 + 10));
        assertTrue(h.mc.getSoundManager().played().size() > sounds);
    }

    /** J11: the config screen edits the server config, which is saved and resends the Mob Senses mask. */
    @Test
    void configScreenSavesAndResendsTheMask() throws Exception {
        Start h = TestGame.run("join sh_cfg", "join sh_cfg_b", "as sh_cfg");
        // Opens the mod's config screen through the IConfigScreenFactory extension on its
        // container.
        h.mc.setScreen(h.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(h.container, null));
        // Four backspaces clear the field's old value before 2048 (KB) is typed.
        TestGame.run("click 240 50", "click 300 66", "key backspace", "key backspace", "key backspace", "key backspace", "type 2048");
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Captures stdout, where the host prints what is sent to a client-less player such as
        // sh_cfg_b; the finally puts the old stream back even if the run throws.
        System.setOut(new PrintStream(seen, true));
        try {
            TestGame.run("key escape", "tick 2");
        } finally {
            System.setOut(out);
        }
        // The field is in KB: 2048 * 1024 is 2 097 152 bytes.
        assertEquals(2048 * 1024, PocketConfig.maxPhotoBytes());
        assertTrue(Files.readString(h.gameDir.resolve("config/syvalio-server.toml")).contains("photo_max_kb = 2048"));
        assertTrue(seen.toString().contains("[to sh_cfg_b] syvalio:mob_noise_sources"), seen.toString());
    }
}
