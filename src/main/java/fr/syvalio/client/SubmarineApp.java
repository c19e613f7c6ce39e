/*
 * Draws the submarine tablet page from the snapshot in SubmarineInfo.data, either as a list of
 * cards or as a detail page for the open id. onOpen and tick ask for new readings. Each draw picks
 * the waiting message, the unsupported message, the detail page or the list. Click handlers
 * registered while drawing change open, scroll and confirmUnlink or write NotifSettings. Every
 * draw rereads the shared snapshot, so an id that drops out of it falls back to the list.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.syvalio.network.Packets;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Deep Seas: the tablet app listing linked submarines with their depth and hull
 * state, plus the HUD and alert margin settings. When the mod is absent the app
 * tells you so.
 */
final class SubmarineApp extends TabletApp {
    /** A card row is tall enough for three lines plus the gauge. */
    private static final int CARD_H = 44;
    /**
     * Distance between card tops: a 44-pixel card plus a 4-pixel gap, so row k starts at y + k *
     * 48.
     */
    private static final int CARD_STEP = CARD_H + 4;

    /** Submarine whose detail is open; null shows the list. */
    UUID open;
    /**
     * Index of the first listed card. scrolled only keeps it at zero or above; drawList lowers it
     * to the largest valid start.
     */
    int scroll;
    /**
     * Armed by the first unlink press. Cleared by back, reset, a card click and a finished unlink,
     * so an arming never carries over to another submarine.
     */
    private boolean confirmUnlink;
    /**
     * Tick counter for re-requests. Starting at -1 makes the first tick reach 0 and request at
     * once, then every hundredth tick after that.
     */
    private int asked = -1;

    SubmarineApp(TabletScreen s) {
        super(s);
    }

    @Override
    void reset() {
        // Clears only the view state; asked and the shared readings are kept.
        open = null;
        scroll = 0;
        confirmUnlink = false;
    }

    @Override
    void onOpen() {
        // Requests readings immediately instead of waiting for the tick counter.
        SubmarineInfo.request();
    }

    @Override
    void tick() {
        // Re-request the readings every 100 ticks to keep them current.
        if (++asked % 100 == 0)
            SubmarineInfo.request();
    }

    @Override
    boolean back() {
        // Leaving the detail page also unfocuses the rename box, so Enter stops renaming. On the
        // list there is no level to leave, so this returns false.
        if (open != null) {
            open = null;
            confirmUnlink = false;
            s.subBox.setFocused(false);
            return true;
        }
        return false;
    }

    @Override
    boolean scrolled(double px, int dir) {
        // A positive dir moves toward the top. The upper bound is applied when the list is drawn,
        // and the event is always consumed.
        scroll = Math.max(0, scroll - dir);
        return true;
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter renames only while the box has focus; anything else is reported as
        // unconsumed.
        if ((keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)
                && s.subBox.isFocused()) {
            rename();
            return true;
        }
        return false;
    }

    /** The box is in use only in the detail page. */
    boolean showsBox() {
        // False when the open id is missing from the snapshot, the same case in which draw falls
        // back to the list.
        return open != null && entry(open) != null;
    }

    private Packets.SubEntry entry(UUID id) {
        // Linear search by id; null when there is no snapshot, no id or no match.
        var d = SubmarineInfo.data;
        if (d == null || id == null)
            return null;
        for (var e : d.subs())
            if (e.id().equals(id))
                return e;
        return null;
    }

    private int index(UUID id) {
        var d = SubmarineInfo.data;
        // Position of the id in the snapshot, used for the numbered default name; -1 when absent.
        for (int i = 0; d != null && i < d.subs().size(); i++)
            if (d.subs().get(i).id().equals(id))
                return i;
        return -1;
    }

    @Override
    void draw(GuiGraphics g) {
        // Called before any NotifSettings field (HUD, followed id, margin) is read or toggled here.
        NotifSettings.load();
        int top = s.areaTop(), bottom = s.areaBottom();
        int x0 = s.SX + 6, w = s.SW - 12;

        g.fill(s.SX, top, s.SX + s.SW, s.SY + s.SH, 0xFF15202B);
        g.fill(s.SX, top, s.SX + s.SW, top + 1, 0x30FFFFFF);

        var d = SubmarineInfo.data;
        // The order matters: a missing snapshot and an unsupported one each end the draw before
        // any submarine is looked at.
        if (d == null) {
            message(g, x0, top + 8, w, Tr.t("ui.sub.waiting"), Tr.t("ui.sub.waiting_hint"));
            return;
        }
        if (!d.supported()) {
            message(g, x0, top + 8, w, Tr.t("ui.sub.unsupported"), Tr.t("ui.sub.unsupported_hint"));
            return;
        }
        if (open != null) {
            var e = entry(open);
            // The open submarine has left the readings, so the list is drawn instead in the same
            // frame.
            if (e == null)
                open = null;
            else {
                drawOne(g, e, index(open), x0, top, w, bottom);
                return;
            }
        }
        drawList(g, d, x0, top, w, bottom);
    }

    private void message(GuiGraphics g, int x, int y, int w, String title, String hint) {
        s.text(g, s.fit(title, w), x + 2, y, 0xFFE6E2D6);
        int ly = y + 13;
        for (var l : s.smallLines(hint, w - 4)) {
            s.small(g, l, x + 2, ly, 0xFFA8A69C);
            ly += 8;
        }
    }

    // ---- list ----

    private void drawList(GuiGraphics g, Packets.SubmarineData d, int x0, int top, int w, int bottom) {
        int y = top + 4;

        // Your own depth against your limit.
        card(g, x0, y, w, 30, false);
        String you = d.suited()
                ? Tr.t("ui.sub.you_suit")
                : Tr.t("ui.sub.you");
        s.text(g, s.fit(you, w / 2), x0 + 5, y + 4, 0xFFE3B357);
        // A positive depth shows depth against the limit; zero or less shows the dry text with
        // only the limit. The colour uses the danger level, e.g. depth 85 of limit 100 is level 1.
        String depth = d.depth() > 0
                ? Tr.t("ui.sub.depth_of", d.depth(), d.limit())
                : Tr.t("ui.sub.dry", d.limit());
        int dw = font.width(depth);
        s.text(g, depth, x0 + w - 5 - dw, y + 4, color(SubmarineInfo.danger(d.depth(), d.limit())));
        gauge(g, x0 + 5, y + 19, w - 10, d.depth(), d.limit());
        y += 34;

        // HUD toggle and alert margin in the footer.
        int footY = bottom - 20;
        // On a phone, the short text keys are used and the two buttons split the row: with w 150,
        // hw and mw are both 73. Elsewhere each button is its text width plus 16.
        String sfx = s.phone ? "_short" : "";
        String hud = Tr.t((NotifSettings.subHud ? "ui.sub.hud_on" : "ui.sub.hud_off") + sfx);
        String margin = Tr.t("ui.sub.margin" + sfx, NotifSettings.subMargin);
        int hw = s.phone ? (w - 4) / 2 : font.width(hud) + 16;
        int mw = s.phone ? w - 4 - hw : font.width(margin) + 16;
        s.button(g, hud, x0, footY, hw, 16, NotifSettings.subHud, () -> {
            NotifSettings.subHud = !NotifSettings.subHud;
            NotifSettings.save();
        });
        s.button(g, margin, x0 + hw + 4, footY, mw, 16, false, () -> {
            // Steps to the next entry of SUB_MARGINS and wraps after the last. If the current
            // margin is not in the list, k reaches the length and the modulo picks index 1.
            var all = NotifSettings.SUB_MARGINS;
            int k = 0;
            while (k < all.length && all[k] != NotifSettings.subMargin)
                k++;
            NotifSettings.subMargin = all[(k + 1) % all.length];
            NotifSettings.save();
        });
        int maxY = footY - 4;

        // The footer is drawn before this check, so the settings stay usable with no linked
        // submarines.
        if (d.subs().isEmpty()) {
            message(g, x0, y + 4, w, Tr.t("ui.sub.none"), Tr.t("ui.sub.none_hint"));
            return;
        }

        // Counts the cards that fit, adding back the gap the last card does not need; at least
        // one. 140 pixels of room gives (140 + 4) / 48 = 3 cards, and with 5 submarines scroll is
        // capped at 2.
        int visible = Math.max(1, (maxY - y + 4) / CARD_STEP);
        int max = Math.max(0, d.subs().size() - visible);
        if (scroll > max)
            scroll = max;
        // The scrollbar appears only when some cards are hidden, and the cards narrow by 6 pixels
        // to leave room for it.
        boolean bar = d.subs().size() > visible;
        int cw = bar ? w - 6 : w;
        int followed = SubmarineInfo.followed();

        for (int k = 0; k < visible && scroll + k < d.subs().size(); k++) {
            int i = scroll + k;
            var e = d.subs().get(i);
            int cy = y + k * CARD_STEP;
            card(g, x0, cy, cw, CARD_H, s.inside(x0, cy, cw, CARD_H));
            drawSummary(g, e, i, x0, cy, cw, NotifSettings.subHud && i == followed);
            UUID id = e.id();
            // Captures this row's id and entry, clears any unlink arming and loads the current
            // name into the rename box.
            s.hit(x0, cy, cw, CARD_H, () -> {
                open = id;
                confirmUnlink = false;
                s.subBox.setValue(e.name());
            });
        }

        if (bar) {
            // Thumb size follows the visible share, with a minimum of 8. With h 140, 3 of 5
            // visible and scroll 1, the thumb is 84 high and sits 28 below the top.
            int h = visible * CARD_STEP - 4;
            int thumb = Math.max(8, h * visible / d.subs().size());
            int ty = y + (max == 0 ? 0 : (h - thumb) * scroll / max);
            g.fill(x0 + w - 3, y, x0 + w, y + h, 0xFF15171B);
            g.fill(x0 + w - 3, ty, x0 + w, ty + thumb, 0xFFE3B357);
        }

    }

    /** One submarine's status block - list row and detail page. */
    private void drawSummary(GuiGraphics g, Packets.SubEntry e, int i, int x, int y, int w, boolean followed) {
        // Live reading or how long it has been dark - the only way to tell a stale
        // number from a current one.
        String state;
        int stateColor;
        if (e.live()) {
            state = Tr.t("ui.sub.live");
            stateColor = 0xFF8FD47A;
        } else {
            // The age keeps growing between packets; a negative age means the submarine was never
            // seen.
            int age = SubmarineInfo.age(e);
            state = age < 0 ? Tr.t("ui.sub.never") : Tr.t("ui.sub.away", SubmarineInfo.ago(age));
            stateColor = 0xFFA8A69C;
        }
        // Small text is measured at three quarters of the font width so it can be right-aligned.
        int sw = Math.round(font.width(state) * 0.75f);
        s.small(g, state, x + w - 5 - sw, y + 5, stateColor);

        int nx = x + 5;
        if (followed) {
            g.fill(nx, y + 5, nx + 5, y + 10, 0xFFE3B357);
            nx += 8;
        }
        // The name width leaves room for the right-aligned state text and the margins.
        s.text(g, s.fit(SubmarineInfo.name(e, i), x + w - 16 - sw - nx), nx, y + 4,
                e.live() ? 0xFFE6E2D6 : 0xFFA8A69C);

        // A reading exists when the submarine is live or a last age was sent. Without one, no
        // depth is shown and the gauge stays empty. Stale readings are drawn grey.
        boolean known = e.live() || e.age() >= 0;
        String depths = !known
                ? Tr.t("ui.sub.no_reading")
                : e.crush() > 0
                        ? Tr.t("ui.sub.depth_crush", e.depth(), e.crush())
                        : Tr.t("ui.sub.depth_only", e.depth());
        int danger = known ? SubmarineInfo.danger(e.depth(), e.crush()) : 0;
        s.small(g, depths, x + 5, y + 16, e.live() ? color(danger) : 0xFFA8A69C);
        // Remaining margin before crush depth.
        if (known && e.crush() > 0) {
            // Clamped at zero, so past crush depth no negative margin is shown.
            String left = Tr.t("ui.sub.margin_left", Math.max(0, e.crush() - e.depth()));
            int lw = Math.round(font.width(left) * 0.75f);
            s.small(g, left, x + w - 5 - lw, y + 16, e.live() ? color(danger) : 0xFFA8A69C);
        }
        gauge(g, x + 5, y + 26, w - 10, known ? e.depth() : 0, e.crush());

        String hull = hull(e);
        if (!hull.isEmpty())
            s.small(g, hull, x + 5, y + 33, e.breached() ? 0xFFFF7A66 : 0xFFE0A040);
    }

    private static String hull(Packets.SubEntry e) {
        // A breach with cracks shows both; cracks alone show only the count.
        if (e.breached())
            return Tr.t("ui.sub.breach") + (e.cracks() > 0 ? " · " + Tr.n("ui.sub.cracks", e.cracks()) : "");
        if (e.cracks() > 0)
            return Tr.n("ui.sub.cracks", e.cracks());
        return "";
    }

    // ---- detail ----

    private void drawOne(GuiGraphics g, Packets.SubEntry e, int i, int x0, int top, int w, int bottom) {
        int y = top + 4;
        s.button(g, "<", x0, y, 16, 14, false, this::back);
        s.text(g, s.fit(SubmarineInfo.name(e, i), w - 24), x0 + 22, y + 3, 0xFFE3B357);
        y += 20;

        card(g, x0, y, w, CARD_H, false);
        drawSummary(g, e, i, x0, y, w, false);
        y += CARD_H + 6;

        String pressure = Tr.t(e.pressurized() ? "ui.sub.pressurized" : "ui.sub.not_pressurized");
        s.small(g, pressure, x0 + 2, y, 0xFFA8A69C);
        y += 12;

        // Rename box.
        String ok = Tr.t("ui.sub.rename");
        int ow = font.width(ok) + 14;
        // The rename field takes the width left beside its button, which is its label width plus
        // 14.
        s.field(g, s.subBox, x0, y, w - ow - 4);
        s.button(g, ok, x0 + w - ow, y, ow, 16, false, this::rename);
        y += 22;

        // Follow this submarine on the HUD, or unlink it.
        boolean followed = SubmarineInfo.followed() == i;
        String follow = Tr.t(followed && NotifSettings.subHud ? "ui.sub.followed" : "ui.sub.follow");
        String unlink = Tr.t(confirmUnlink ? "ui.sub.unlink_confirm" : "ui.sub.unlink");
        int fw = s.phone ? w : font.width(follow) + 16;
        int uw = s.phone ? w : font.width(unlink) + 16;
        UUID id = e.id();
        s.button(g, follow, x0, y, fw, 16, followed && NotifSettings.subHud, () -> {
            NotifSettings.subHudId = id;
            NotifSettings.subHud = true;
            NotifSettings.save();
        });
        // Unlinking takes two presses.
        int ux = s.phone ? x0 : x0 + w - uw;
        int uy = s.phone ? y + 20 : y;
        s.button(g, unlink, ux, uy, uw, 16, confirmUnlink, () -> {
            // The first press only arms. The second sends the unlink, forgets the HUD id if it
            // pointed here, and returns to the list.
            if (!confirmUnlink) {
                confirmUnlink = true;
                return;
            }
            Net.send(new Packets.SubUnlink(id));
            if (id.equals(NotifSettings.subHudId)) {
                NotifSettings.subHudId = null;
                NotifSettings.save();
            }
            open = null;
            confirmUnlink = false;
        });
        int hy = s.phone ? uy + 24 : y + 24;

        // Relinking hint, as far as it fits.
        if (hy + 16 < bottom)
            for (var l : s.smallLines(Tr.t("ui.sub.relink_hint"), w - 4)) {
                // Starts only with 16 pixels of room, and stops before a line would pass bottom.
                if (hy + 8 > bottom)
                    break;
                s.small(g, l, x0 + 2, hy, 0xFFA8A69C);
                hy += 8;
            }
    }

    private void rename() {
        // Only the detail page has an id to rename. The box loses focus after sending.
        if (open == null)
            return;
        Net.send(new Packets.SubRename(open, s.subBox.getValue().strip()));
        s.subBox.setFocused(false);
    }

    private static int color(int danger) {
        return danger == 2 ? 0xFFFF7A66 : danger == 1 ? 0xFFE0A040 : 0xFFE6E2D6;
    }

    /** Depth gauge with a tick at 80 % of crush, so nearing danger is visible at a glance. */
    private void gauge(GuiGraphics g, int x, int y, int w, int depth, int limit) {
        // The dark track is always drawn; a limit of zero or less leaves it with no fill and no
        // mark.
        g.fill(x, y, x + w, y + 3, 0xFF0B1118);
        if (limit <= 0)
            return;
        int danger = SubmarineInfo.danger(depth, limit);
        // Fill is the depth's share of the limit, clamped to 0..1: width 100, depth 50 and limit
        // 200 give 25 pixels.
        int fill = (int) Math.round(w * Math.min(1.0, (double) Math.max(0, depth) / limit));
        int bar = danger == 2 ? 0xFFE04A3A : danger == 1 ? 0xFFE0A040 : 0xFF4FA6D8;
        g.fill(x, y, x + fill, y + 3, bar);
        int mark = x + (int) Math.round(w * 0.8);
        g.fill(mark, y - 1, mark + 1, y + 4, 0x80FFFFFF);
    }

    private void card(GuiGraphics g, int x, int y, int bw, int h, boolean hover) {
        // Hover brightens the body; a light top edge and a dark bottom edge frame the card.
        g.fill(x, y, x + bw, y + h, hover ? 0xFF2E3D4C : 0xFF243240);
        g.fill(x, y, x + bw, y + 1, 0xFF3A4C5E);
        g.fill(x, y + h - 1, x + bw, y + h, 0xFF16202A);
    }
}
