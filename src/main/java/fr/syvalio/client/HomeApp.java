/*
 * Draws the home screen in one of three layouts chosen on every frame: a scrolling icon grid on
 * phones, an icon grid above a strip of widgets when the tablet uses icons, or a list of apps with
 * status text and a side panel otherwise. Each draw rebuilds the hit geometry in cells and
 * widgetBoxes, which the mouse handlers and the center lookups read afterward, so they only
 * reflect the last drawn frame. A press on an icon is recorded first. If the press is still held
 * after 500 ms, the next draw turns it into edit mode with that icon being dragged. On release, a
 * tap opens the app, an icon drag commits the previewed order through HomeLayout.setOrder, and a
 * widget drag swaps two widgets. back and reset clear the edit and drag state.
 */
package fr.syvalio.client;

import fr.syvalio.client.music.MusicPlayer;
import fr.syvalio.client.music.MusicSettings;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Home screen : app grid, edit mode, home panels and widgets. */
final class HomeApp extends TabletApp {
    /**
     * Fixed candidate order for the home screen: an app missing from this array never appears on
     * the home screen, whatever is installed.
     */
    static final TabletScreen.App[] HOME_LIST = {
            TabletScreen.App.MESSAGES,
            TabletScreen.App.CALLS, TabletScreen.App.CAMERA, TabletScreen.App.MUSIC, TabletScreen.App.LINK,
            TabletScreen.App.GALLERY, TabletScreen.App.CONTACTS, TabletScreen.App.STATIONS,
            TabletScreen.App.SCHEMATICS, TabletScreen.App.GARAGE, TabletScreen.App.SKILLS,
            TabletScreen.App.QUESTS, TabletScreen.App.SUBMARINE, TabletScreen.App.SNAKE,
            TabletScreen.App.SETTINGS, TabletScreen.App.STORE};

    /** Installed apps, in home order. */
    static List<TabletScreen.App> homeApps() {
        // Installed apps are filtered first, so HomeLayout.sorted only ever reorders apps that can
        // be shown.
        List<TabletScreen.App> out = new ArrayList<>();
        for (TabletScreen.App a : HOME_LIST) if (AppStore.isInstalled(a)) out.add(a);
        return HomeLayout.sorted(out);
    }
    /**
     * Checked in draw rather than by a timer, so edit mode starts on the first frame drawn at
     * least 500 ms after the press.
     */
    private static final long LONG_PRESS_MS = 500;

    /**
     * Forced false on every frame of the list layout. drawEditBar, the grid outlines and the
     * disabled widget actions all depend on it.
     */
    boolean editing;
    private TabletScreen.App pressApp; // long press pending
    private TabletScreen.App dragApp;  // being moved
    /**
     * Set by mousePressed only in edit mode. mouseReleased clears it whether or not the drop
     * landed on another widget.
     */
    private HomeLayout.Widget dragWidget;
    /**
     * Time and position of the pending press. mouseReleased counts the release as a tap only if it
     * stays within 6 pixels of pressX and pressY on both axes.
     */
    private long pressAt;
    private int pressX, pressY;

    HomeApp(TabletScreen s) { super(s); }


    /** Home list info text (invites, unread messages, call, music, ...). */
    private String homeInfo(TabletScreen.App a) {
        // An empty result means draw shows no status text. For MESSAGES, invites take precedence
        // over the unread count. For CONTACTS, pending requests take precedence; otherwise the
        // contact count is shown even when it is zero.
        return switch (a) {
            case MESSAGES -> !ClientPhoneState.invites.isEmpty() ? Tr.n("ui.home.invites", ClientPhoneState.invites.size())
                    : ClientPhoneState.totalUnread() > 0 ? Tr.n("ui.home.unread", ClientPhoneState.totalUnread()) : "";
            // Any nonzero call state counts as in a call. The missing-voice notice only shows
            // outside a call.
            case CALLS -> ClientPhoneState.call.state() != Packets.CALL_IDLE ? Tr.t("ui.home.in_call")
                    : TabletScreen.missingMod(a) != null ? Tr.t("ui.home.no_voice") : "";
            case MUSIC -> MusicPlayer.active() ? "♪ " + MusicPlayer.title() : "";
            case STORE -> {
                // Counts offered apps that AppStore.isNew flags. drawIcon shows the same count as
                // the store badge.
                long fresh = AppStore.offer().stream().filter(AppStore::isNew).count();
                yield fresh > 0 ? Tr.t("ui.home.to_discover", fresh) : "";
            }
            case SKILLS -> SkillsData.pendingText;
            case QUESTS -> QuestsData.pending > 0 ? Tr.n("ui.home.quest_rewards", QuestsData.pending) : "";
            case GALLERY -> ClientPhoneState.photos.isEmpty() ? ""
                    : Tr.n("ui.home.photos", ClientPhoneState.photos.size());
            case CONTACTS -> !ClientPhoneState.requests.isEmpty()
                    ? Tr.n("ui.home.requests", ClientPhoneState.requests.size())
                    : Tr.n("ui.home.numbers", ClientPhoneState.contacts.size());
            default -> "";
        };
    }

    @Override
    void draw(GuiGraphics g) {
        int top = s.areaTop(), bottom = s.areaBottom();
        s.wallpaper(g, s.SX, top, s.SW, (s.SY + s.SH) - top);
        // Runs on every frame, before tabletIcons, the widgets or the order are read below.
        HomeLayout.load();
        // Hit geometry starts empty on each frame. In the list layout nothing is added, so
        // cellCenter and widgetCenter return null and mousePressed ignores icons.
        cells.clear();
        widgetBoxes.clear();
        // long press = edit mode (after a short hold, before release)
        if (pressApp != null && !editing && System.currentTimeMillis() - pressAt >= LONG_PRESS_MS) {
            // The held app becomes the dragged one at once, so drawGrid starts the reorder preview
            // in this same frame. Because pressApp is cleared, the release is not treated as a
            // tap.
            editing = true;
            dragApp = pressApp;
            pressApp = null;
        }
        // Phone: 4 columns, the grid may use the full height, and no widgets are drawn.
        if (s.phone) {
            drawGrid(g, top, bottom, 4, bottom);
            drawEditBar(g, top);
            return;
        }
        if (HomeLayout.tabletIcons) {
            drawIconsHome(g, top, bottom);
            drawEditBar(g, top);
            return;
        }
        editing = false; // edit mode only makes sense in the icons layout
        boolean wide = s.SW >= 400;
        int x = s.SX + 8;
        // On wide tablets the list takes 56% of the width minus margins, capped at 250. For
        // example, SW 420 gives 396*56/100 = 221, and SW 500 gives 266, which is capped to 250.
        // The rest of the width goes to drawHomePanel.
        int listW = wide ? Math.min(250, (s.SW - 24) * 56 / 100) : s.SW - 16;
        List<TabletScreen.App> apps = homeApps();
        int n = apps.size();
        int avail = bottom - top - 8;
        // row height sized for about 7 rows, scrolling beyond
        int rowH = Math.max(18, Math.min(26, avail / HOME_ROWS - 2));
        int step = rowH + 2;
        // The +2 lets the last row drop its trailing gap. With avail 120 and step 20, rows =
        // 122/20 = 6.
        int rows = Math.max(1, (avail + 2) / step);
        int skip = s.clampScroll(n, rows);
        int fullW = listW;
        // The list narrows by 6 px to make room for the scrollbar. fullW keeps the unnarrowed
        // width so the side panel does not shift.
        if (n > rows) {
            listW -= 6;
            s.scrollBar(g, x + listW + 2, top + 4, rows * step - 2, n, rows, skip);
        }
        int y = top + 4;
        for (TabletScreen.App a : apps.subList(skip, Math.min(n, skip + rows))) {
            // Locked rows get no hover, a dimmed icon and grey text. Their s.hit is still
            // registered below.
            boolean locked = TabletScreen.missingMod(a) != null;
            boolean hover = !locked && s.inside(x, y, listW, rowH);
            s.appIcon(g, a, x, y, rowH);
            if (locked) g.fill(x, y, x + rowH, y + rowH, 0xA0101114);
            int bx = x + rowH + 2;
            int bw = listW - rowH - 2;
            s.bar(g, bx, y, bw, rowH);
            if (hover) g.fill(bx + 6, y + 2, bx + bw - 2, y + rowH - 2, 0x30FFFFFF);
            int ty = y + (rowH - 8) / 2;
            s.text(g, a.title(), bx + 10, ty, locked ? 0xFFA8A69C : 0xFFE6E2D6);
            // The status text gets the bar width left after the title and padding. Math.max(0,
            // ...) keeps the width from going negative when the title fills the bar.
            String info = s.fit(homeInfo(a), Math.max(0, bw - 16 - font.width(a.title()) - 12));
            if (!info.isEmpty()) {
                // The status text is right aligned, ending 6 px before the bar's edge.
                s.text(g, info, bx + bw - 6 - font.width(info), ty,
                        locked ? 0xFFA8A69C : a == TabletScreen.App.MESSAGES || a == TabletScreen.App.CALLS
                                || a == TabletScreen.App.STORE || a == TabletScreen.App.SKILLS
                                || a == TabletScreen.App.QUESTS ? 0xFFFF7A66 : 0xFFE3B357);
            }
            // In this layout the hit regions open apps directly, which is why mousePressed returns
            // false here.
            s.hit(x, y, listW, rowH, () -> s.openApp(a));
            y += step;
        }
        // The panel starts 8 px after the full list width and ends 8 px before the screen's right
        // edge.
        if (wide) drawHomePanel(g, x + fullW + 8, top + 4, s.SX + s.SW - 8 - (x + fullW + 8), bottom - top - 8);
    }

    // ================= ICONS home (edit mode, widgets) =================

    /** An icon position (for rendering and drag & drop). */
    private record Cell(TabletScreen.App app, int index, int x, int y, int w, int h) {
        /**
         * Bounds are half open, so two cells sharing an edge never both match the same point.
         */
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * One widget slot per frame, built by drawIconsHome. It uses the same half-open test as Cell.
     */
    private record Box(HomeLayout.Widget widget, int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * Filled in visible grid order by drawGrid. During a drag they follow the preview order, not
     * the saved one.
     */
    private final List<Cell> cells = new ArrayList<>();
    private final List<Box> widgetBoxes = new ArrayList<>();
    /**
     * Holds the last preview computed by drawGrid. mouseReleased saves it and then clears it. It
     * stays null if the dragged app is not among homeApps.
     */
    private List<TabletScreen.App> dragOrder; // preview order during icon drag

    /**
     * Only the list layout uses this, for sizing its rows.
     */
    private static final int HOME_ROWS = 7;

    /** Draws the scrollable icons grid ; returns its bottom y. */
    private int drawGrid(GuiGraphics g, int top, int bottom, int cols, int maxBottom) {
        List<TabletScreen.App> apps = homeApps();
        int x0 = s.SX + 6, w = s.SW - 12;
        // Each cell is w/cols wide and 46 px tall: a 28 px icon plus room for its label.
        int cw = w / cols;
        int icon = 28, ch = icon + 18;
        int n = apps.size();
        // Ceiling division. For example, 10 apps in 4 columns give 3 lines.
        int lines = (n + cols - 1) / cols;
        // At least one line is shown even when maxBottom leaves less space than one cell.
        int rows = Math.max(1, Math.min(lines, (maxBottom - top - 8) / ch));
        int skipLines = s.clampScroll(lines, rows);
        int y = top + 8;
        // drag preview: rearrange on the fly
        List<TabletScreen.App> shown = apps;
        if (dragApp != null && apps.contains(dragApp)) {
            int col = Math.max(0, Math.min(cols - 1, (s.mouseX - x0) / Math.max(1, cw)));
            int line = Math.max(0, (s.mouseY - y) / ch) + skipLines;
            int target = Math.max(0, Math.min(n - 1, line * cols + col));
            shown = new ArrayList<>(apps);
            shown.remove(dragApp);
            shown.add(target, dragApp);
            dragOrder = shown;
        }
        // i stays an absolute index. Its column is i % cols, and its row on screen is i / cols
        // minus skipLines.
        for (int i = skipLines * cols; i < Math.min(n, (skipLines + rows) * cols); i++) {
            TabletScreen.App a = shown.get(i);
            int cx = x0 + (i % cols) * cw;
            int cy = y + ((i / cols) - skipLines) * ch;
            int ix = cx + (cw - icon) / 2;
            cells.add(new Cell(a, i, cx, cy - 2, cw, ch));
            // The dragged app's slot shows only an outline, because its icon is drawn at the
            // cursor afterward.
            if (a == dragApp) {
                g.renderOutline(ix - 2, cy - 2, icon + 4, icon + 4, 0x80E3B357);
            } else {
                boolean locked = TabletScreen.missingMod(a) != null;
                boolean hover = !locked && !editing && s.inside(cx, cy - 2, cw, ch);
                if (hover) g.fill(cx + 2, cy - 2, cx + cw - 2, cy + ch - 2, 0x30FFFFFF);
                if (editing) g.renderOutline(ix - 2, cy - 2, icon + 4, icon + 4, 0x50FFFFFF);
                drawIcon(g, a, ix, cy, icon, cw, locked);
            }
        }
        if (lines > rows) s.scrollBar(g, s.SX + s.SW - 5, top + 6, rows * ch, lines, rows, skipLines);
        if (dragApp != null) { // dragged icon follows the cursor
            int ix = s.mouseX - icon / 2, iy = s.mouseY - icon / 2;
            g.pose().pushPose();
            // Depth 200 places the dragged icon above the grid and above the edit bar, which is
            // drawn at 150.
            g.pose().translate(0, 0, 200);
            drawIcon(g, dragApp, ix, iy, icon, cw, false);
            g.pose().popPose();
        }
        // The bottom of the visible rows. drawIconsHome uses it to place the widget strip; the
        // phone layout ignores it.
        return y + rows * ch;
    }

    private void drawIcon(GuiGraphics g, TabletScreen.App a, int ix, int cy, int icon, int cw, boolean locked) {
        s.appIcon(g, a, ix, cy, icon);
        if (locked) g.fill(ix, cy, ix + icon, cy + icon, 0xA0101114);
        // The badge count per app. For MESSAGES, unread messages and invites are added together.
        // Apps without a case get no badge.
        int count = switch (a) {
            case MESSAGES -> ClientPhoneState.totalUnread() + ClientPhoneState.invites.size();
            case STORE -> (int) AppStore.offer().stream().filter(AppStore::isNew).count();
            case SKILLS -> SkillsData.pending;
            case QUESTS -> QuestsData.pending;
            case CONTACTS -> ClientPhoneState.requests.size();
            default -> 0;
        };
        if (count > 0) s.badge(g, ix + icon - 6, cy - 3, count);
        // A call in progress shows a plain square marker instead of a number.
        if (a == TabletScreen.App.CALLS && ClientPhoneState.call.state() != Packets.CALL_IDLE) {
            g.fill(ix + icon - 5, cy - 1, ix + icon + 1, cy + 5, 0xFF74C25A);
        }
        // The label is ellipsized to the cell width minus 2 and centered under the icon.
        String name = s.ellipsize(a.title(), cw - 2);
        int cx = ix + icon / 2;
        s.small(g, name, cx - s.smallWidth(name) / 2, cy + icon + 4, locked ? 0xFFA8A69C : 0xFFE8E8E8);
    }

    /** Top strip shown while editing : hint and done button. */
    private void drawEditBar(GuiGraphics g, int top) {
        if (!editing) return;
        int x0 = s.SX + 6, w = s.SW - 12;
        String done = Tr.t("ui.home.edit_done");
        int dw = font.width(done) + 14;
        g.pose().pushPose();
        // Depth 150 places the bar above the grid icons.
        g.pose().translate(0, 0, 150);
        g.fill(x0, top - 1, x0 + w, top + 9, 0xE0101418);
        // The hint key depends on the layout; the phone and list layouts share one.
        s.small(g, s.ellipsize(Tr.t(s.phone || !HomeLayout.tabletIcons
                ? "ui.home.edit_hint_phone" : "ui.home.edit_hint"), w - dw - 10), x0 + 4, top + 1, 0xFFE3B357);
        // Done only clears editing.
        s.button(g, done, x0 + w - dw, top - 1, dw, 11, true, () -> editing = false);
        g.pose().popPose();
    }

    private void drawIconsHome(GuiGraphics g, int top, int bottom) {
        int x0 = s.SX + 6, w = s.SW - 12;
        // Columns are the width divided by 56, kept between 4 and 10. For example, w 400 gives 7.
        int cols = Math.max(4, Math.min(10, w / 56));
        // dynamic grid height ; widgets keep a minimum strip (grid scrolls)
        int gridBottom = drawGrid(g, top, bottom, cols, Math.max(top + 60, bottom - 96));
        int wy = gridBottom + 2;
        int wb = bottom - 4;
        // hidden widgets while editing : small buttons to put them back
        List<HomeLayout.Widget> hidden = HomeLayout.hidden();
        // Each button adds its widget back to the end of HomeLayout.widgets and saves. The strip
        // then loses 19 px for this row.
        if (editing && !hidden.isEmpty()) {
            int hx = x0;
            s.small(g, Tr.t("ui.home.widgets_hidden"), hx, wb - 11, 0xFFA8A69C);
            hx += s.smallWidth(Tr.t("ui.home.widgets_hidden")) + 6;
            for (HomeLayout.Widget hw : hidden) {
                String l = "+ " + hw.title();
                int lw = font.width(l) + 12;
                s.button(g, l, hx, wb - 15, lw, 14, false, () -> {
                    HomeLayout.widgets.add(hw);
                    HomeLayout.save();
                });
                hx += lw + 4;
            }
            wb -= 19;
        }
        List<HomeLayout.Widget> shown = HomeLayout.widgets;
        // Widgets are skipped when there are none or the strip is under 40 px tall.
        if (shown.isEmpty() || wb - wy < 40) return;
        int gap = 6;
        int n = shown.size();
        // Equal widths with 6 px gaps. For example, w 400 and 3 widgets give (400-12)/3 = 129.
        int ww = (w - gap * (n - 1)) / n;
        Box over = null;
        for (int i = 0; i < n; i++) {
            Box b = new Box(shown.get(i), x0 + i * (ww + gap), wy, ww, wb - wy);
            widgetBoxes.add(b);
            // over is the box under the cursor other than the dragged one, outlined below as the
            // drop target.
            if (dragWidget != null && b.widget != dragWidget && b.contains(s.mouseX, s.mouseY)) over = b;
        }
        // Drawing happens in a second pass so over is known before any outline is drawn.
        for (Box b : widgetBoxes) {
            drawWidget(g, b);
            if (editing) {
                g.renderOutline(b.x, b.y, b.w, b.h, b.widget == dragWidget ? 0xFFFFEB8C : 0x60FFFFFF);
                if (b == over) g.renderOutline(b.x + 1, b.y + 1, b.w - 2, b.h - 2, 0xFFFFEB8C);
                // Removes the widget from the shown list and saves at once.
                s.button(g, "x", b.x + b.w - 15, b.y + 2, 13, 12, false, () -> {
                    HomeLayout.widgets.remove(b.widget);
                    HomeLayout.save();
                });
            }
        }
    }

    private void drawWidget(GuiGraphics g, Box b) {
        g.fill(b.x, b.y, b.x + b.w, b.y + b.h, 0x90000000);
        g.fill(b.x, b.y, b.x + b.w, b.y + 1, 0x40FFFFFF);
        s.text(g, s.fit(b.widget.title(), b.w - 24), b.x + 6, b.y + 5, 0xFFE3B357);
        int x = b.x + 6, y = b.y + 18;
        int w = b.w - 12, bottom = b.y + b.h - 4;
        // The messages widget gets 4 extra pixels on each side for its faces and badges.
        switch (b.widget) {
            case MUSIC -> drawMusicWidget(g, x, y, w, bottom);
            case MESSAGES -> drawMessagesWidget(g, x - 4, y, w + 8, bottom);
            case VOICE -> drawVoiceWidget(g, x, y, w, bottom);
        }
    }

    // --- music widget : note, title and play/pause/stop/share buttons ---

    private void drawMusicWidget(GuiGraphics g, int x, int y, int w, int bottom) {
        boolean active = MusicPlayer.active();
        String title = active ? "♪ " + MusicPlayer.title() : Tr.t("ui.music.nothing");
        s.text(g, s.fit(title, w), x, y, active ? 0xFFE3B357 : 0xFFA8A69C);
        // The title opens the Music app only outside edit mode.
        if (!editing) s.hit(x, y - 2, w, 11, () -> s.openApp(TabletScreen.App.MUSIC));
        String state = !active ? Tr.t("ui.home.widget.music_open")
                : MusicPlayer.paused ? Tr.t("ui.music.paused")
                : MusicPlayer.sharing ? Tr.t("ui.music.shared_around") : "";
        s.small(g, s.ellipsize(state, w), x, y + 11, 0xFFA8A69C);
        // buttons on one row, wrapped only if they overflow
        // { label, active, action }
        List<Object[]> btns = new ArrayList<>();
        if (active) {
            btns.add(new Object[]{MusicPlayer.paused ? Tr.t("ui.music.play") : Tr.t("ui.music.pause"),
                    !MusicPlayer.paused, (Runnable) MusicPlayer::togglePause});
            btns.add(new Object[]{Tr.t("ui.music.stop"), false, (Runnable) MusicPlayer::stop});
        } else {
            btns.add(new Object[]{Tr.t("ui.home.widget.music_open_btn"), false,
                    (Runnable) () -> s.openApp(TabletScreen.App.MUSIC)});
        }
        // Share appears only while a track is active, voice is on and MusicPlayer.encoder is set.
        boolean svc = ClientPhoneState.voice && MusicPlayer.encoder != null;
        if (svc && active) {
            boolean sharing = MusicPlayer.sharing;
            btns.add(new Object[]{sharing ? Tr.t("ui.music.shared") : Tr.t("ui.music.share"),
                    sharing, (Runnable) () -> MusicPlayer.setSharing(!MusicPlayer.sharing)});
        }
        // buttons sized to their text so they never collide ; wrap only if
        // the row overflows
        int bx = x, by = y + 23;
        for (Object[] bt : btns) {
            String l = (String) bt[0];
            int lw = Math.min(w, font.width(l) + 12);
            // Wraps only on overflow. For example, w 100 with three 40 px buttons: the third would
            // start at 86, so it moves to the next row 17 px lower.
            if (bx + lw > x + w) { bx = x; by += 17; }
            // Stops once a row would reach the volume area. Any remaining buttons are dropped.
            if (by + 15 > bottom - 16) break;
            // In edit mode the buttons become inert bars with grey labels, so no action can fire.
            if (editing) s.bar(g, bx, by, lw, 15);
            else s.button(g, l, bx, by, lw, 15, (Boolean) bt[1], (Runnable) bt[2]);
            if (editing) s.small(g, s.ellipsize(l, lw - 4), bx + 4, by + 4, 0xFFA8A69C);
            bx += lw + 3;
        }
        // volume at the bottom
        int vy = bottom - 14;
        // Volume is stored between 0 and 1 and shown as a percent.
        int pct = Math.round(MusicSettings.volume * 100);
        String vol = Tr.t("ui.music.volume", pct);
        if (!editing) {
            s.button(g, "-", x, vy, 16, 14, false, () -> stepMusicVolume(-0.1f));
            // The plus button sits just after the volume label, so its position follows the
            // label's width.
            s.button(g, "+", x + 20 + font.width(vol) + 8, vy, 16, 14, false, () -> stepMusicVolume(0.1f));
        }
        s.text(g, vol, x + 22, vy + 3, 0xFFA8A69C);
    }

    private static void stepMusicVolume(float d) {
        // The settings are loaded before the change, and saved right after it.
        MusicSettings.load();
        // Clamps to 0..1 and then rounds to tenths, which removes float drift. For example, 0.3 -
        // 0.1 gives 0.2 rather than 0.19999999. 0.95 + 0.1 is clamped to 1.0.
        MusicSettings.volume = Math.round(Math.max(0f, Math.min(1f, MusicSettings.volume + d)) * 10) / 10f;
        MusicSettings.save();
    }

    // --- messages widget : last conversations, click = open app ---

    private void drawMessagesWidget(GuiGraphics g, int x, int y, int w, int bottom) {
        int ly = y;
        int shown = 0;
        for (Packets.Conv c : ClientPhoneState.convs) {
            // 22 px per conversation. The loop stops at the first one that would not fit above
            // bottom.
            if (ly + 20 > bottom) break;
            boolean unread = c.unread() > 0;
            if (!editing && s.inside(x + 2, ly - 2, w - 4, 21)) g.fill(x + 2, ly - 2, x + w - 2, ly + 19, 0x25FFFFFF);
            Packets.Contact who = ClientPhoneState.contact(c.other()).orElse(null);
            s.face(g, c.other(), who != null && who.saved(), x + 4, ly, 16);
            // The name loses 11 px when an unread badge sits at the right.
            s.text(g, s.fit(ClientPhoneState.displayName(c.other()), w - 30 - (unread ? 11 : 0)), x + 24, ly,
                    unread ? 0xFF9FE08A : 0xFFD8D8D8);
            if (unread) s.badge(g, x + w - 10, ly - 1, c.unread());
            s.small(g, s.ellipsize(MessagesApp.shown(c.last()), w - 28), x + 24, ly + 10, 0xFFA8A69C);
            // Captured per row so each click opens its own conversation. The thread is set and
            // pendingPhoto cleared before Messages opens.
            UUID other = c.other();
            if (!editing) s.hit(x + 2, ly - 2, w - 4, 21, () -> {
                s.messages.thread = other;
                s.messages.pendingPhoto = "";
                s.openApp(TabletScreen.App.MESSAGES);
            });
            ly += 22;
            shown++;
        }
        if (shown == 0) s.small(g, Tr.t("ui.home.no_messages"), x + 4, ly, 0xFFA8A69C);
    }

    // --- voice widget : network status and connected contacts ---

    private void drawVoiceWidget(GuiGraphics g, int x, int y, int w, int bottom) {
        // Jammed takes precedence over both the voice-on text and the no-voice text.
        boolean voiceOk = ClientPhoneState.voice && !ClientPhoneState.jammed;
        g.fill(x, y + 2, x + 4, y + 6, voiceOk ? 0xFF74C25A : 0xFFFF5A4A);
        String line = ClientPhoneState.jammed ? Tr.t("notice.jammed")
                : voiceOk ? Tr.t("ui.home.voice_on") : Tr.t("ui.home.no_voice");
        s.small(g, s.ellipsize(line, w - 8), x + 8, y + 1, voiceOk ? 0xFFA8E08A : 0xFFFF8A7A);
        s.small(g, Tr.t("ui.home.online"), x, y + 14, 0xFFA8A69C);
        int ly = y + 25;
        int n = 0;
        List<Packets.Contact> on = ClientPhoneState.contacts.stream().filter(Packets.Contact::online).toList();
        for (Packets.Contact c : on) {
            // When the next name would not fit, the number of online contacts not yet listed is
            // shown instead. For example, 5 online with 3 drawn shows 2.
            if (ly + 9 > bottom) {
                s.small(g, Tr.t("ui.home.and_more", on.size() - n), x, ly - 1, 0xFFA8A69C);
                break;
            }
            g.fill(x, ly + 2, x + 3, ly + 5, 0xFF74C25A);
            s.small(g, s.ellipsize(c.name(), w - 8), x + 6, ly, 0xFFD8D8D8);
            ly += 10;
            n++;
        }
        if (on.isEmpty()) s.small(g, Tr.t("ui.home.nobody"), x, ly, 0xFFD8D8D8);
    }

    // ================= anchors / gestures =================

    /** Center of an app icon in the grid (icons layout), or null. */
    int[] cellCenter(TabletScreen.App a) {
        // The y value is the cell top plus 14, two pixels above the middle of the 28 px icon,
        // because cells start 2 px above it. null means the app was not drawn on the last frame:
        // list layout, scrolled away or not installed.
        for (Cell c : cells) if (c.app == a) return new int[]{c.x + c.w / 2, c.y + 14};
        return null;
    }

    /** Center of a widget (icons layout), or null. */
    int[] widgetCenter(HomeLayout.Widget w) {
        // null when the widget was not laid out on the last frame, for example when it is hidden
        // or the strip was too short.
        for (Box b : widgetBoxes) if (b.widget == w) return new int[]{b.x + b.w / 2, b.y + b.h / 2};
        return null;
    }

    @Override
    boolean mousePressed(double px, double py) {
        if (!s.phone && !HomeLayout.tabletIcons) return false; // the list opens on press
        // press on an icon (starts opening or drag)
        for (Cell c : cells) {
            if (!c.contains(px, py)) continue;
            if (editing) dragApp = c.app; // drag ends on release
            else {
                pressApp = c.app; // opens on release (unless long press)
                pressAt = System.currentTimeMillis();
                pressX = (int) px;
                pressY = (int) py;
            }
            return true;
        }
        // Icons are checked before widgets, and widgets can only be dragged in edit mode.
        if (editing) for (Box b : widgetBoxes) if (b.contains(px, py)) {
            dragWidget = b.widget;
            return true;
        }
        return false;
    }

    @Override
    boolean mouseReleased(double px, double py) {
        boolean used = false;
        if (pressApp != null) {
            TabletScreen.App a = pressApp;
            pressApp = null;
            // a tap opens the app (a long press became drag mode)
            if (Math.abs(px - pressX) < 6 && Math.abs(py - pressY) < 6
                    && TabletScreen.missingMod(a) == null) {
                minecraft.getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                s.openApp(a);
            }
            used = true;
        }
        if (dragApp != null) { // drops the icon where it is
            // The order is saved only if a preview was computed.
            if (dragOrder != null) HomeLayout.setOrder(dragOrder);
            dragApp = null;
            dragOrder = null;
            used = true;
        }
        if (dragWidget != null) {
            // drop widget on another
            for (Box b : widgetBoxes) if (b.widget != dragWidget && b.contains(px, py)) {
                List<HomeLayout.Widget> l = HomeLayout.widgets;
                int i = l.indexOf(dragWidget), j = l.indexOf(b.widget);
                l.set(i, b.widget);
                l.set(j, dragWidget);
                HomeLayout.save();
                break;
            }
            dragWidget = null;
            used = true;
        }
        return used;
    }

    @Override
    boolean back() {
        if (!editing) return false;
        editing = false; // back exits edit mode instead of closing the screen
        dragApp = null;
        dragWidget = null;
        return true;
    }

    @Override
    void reset() {
        // Clears edit mode and any pending press or drag.
        editing = false;
        pressApp = null;
        dragApp = null;
        dragWidget = null;
    }

    /** Home screen right panel : mini messages + voice status. */
    private void drawHomePanel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0x70000000);
        g.fill(x, y, x + w, y + 1, 0x40FFFFFF);
        s.text(g, Tr.t("ui.home.latest"), x + 6, y + 6, 0xFFE3B357);
        int ly = y + 20;
        // 70 px are left for the heading and the voice section. For example, h 200 gives
        // (200-70)/22 = 5 rows.
        int maxRows = Math.max(1, (h - 70) / 22);
        int shown = 0;
        for (Packets.Conv c : ClientPhoneState.convs) {
            if (shown >= maxRows) break;
            boolean unread = c.unread() > 0;
            boolean hover = s.inside(x + 2, ly - 2, w - 4, 21);
            if (hover) g.fill(x + 2, ly - 2, x + w - 2, ly + 19, 0x25FFFFFF);
            Packets.Contact who = ClientPhoneState.contact(c.other()).orElse(null);
            s.face(g, c.other(), who != null && who.saved(), x + 6, ly, 16);
            s.text(g, s.fit(ClientPhoneState.displayName(c.other()), w - 34 - (unread ? 11 : 0)),
                    x + 27, ly, unread ? 0xFF9FE08A : 0xFFD8D8D8);
            if (unread) s.badge(g, x + w - 12, ly - 1, c.unread());
            s.small(g, s.ellipsize(MessagesApp.shown(c.last()), w - 35), x + 27, ly + 10, 0xFFA8A69C);
            UUID other = c.other();
            // Same action as in the messages widget: the conversation is selected before Messages
            // opens.
            s.hit(x + 2, ly - 2, w - 4, 21, () -> {
                s.messages.thread = other;
                s.messages.pendingPhoto = "";
                s.openApp(TabletScreen.App.MESSAGES);
            });
            ly += 22;
            shown++;
        }
        if (shown == 0) s.small(g, Tr.t("ui.home.no_messages"), x + 6, ly, 0xFFA8A69C);
        // voice status
        int oy = y + h - 44;
        g.fill(x + 6, oy - 4, x + w - 6, oy - 3, 0x40FFFFFF);
        boolean voiceOk = ClientPhoneState.voice && !ClientPhoneState.jammed;
        g.fill(x + 6, oy + 2, x + 10, oy + 6, voiceOk ? 0xFF74C25A : 0xFFFF5A4A);
        String line = ClientPhoneState.jammed ? Tr.t("notice.jammed")
                : voiceOk ? Tr.t("ui.home.voice_on") : Tr.t("ui.home.no_voice");
        s.small(g, s.ellipsize(line, w - 20), x + 14, oy + 1, voiceOk ? 0xFFA8E08A : 0xFFFF8A7A);
        StringBuilder on = new StringBuilder();
        for (Packets.Contact c : ClientPhoneState.contacts) {
            // Online names are joined with " · " on one line, which is ellipsized to the panel
            // width.
            if (c.online()) on.append(on.isEmpty() ? "" : " · ").append(c.name());
        }
        s.small(g, Tr.t("ui.home.online"), x + 6, oy + 13, 0xFFA8A69C);
        s.small(g, s.ellipsize(on.isEmpty() ? Tr.t("ui.home.nobody") : on.toString(), w - 14),
                x + 6, oy + 23, 0xFFD8D8D8);
    }
}
