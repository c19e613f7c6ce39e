/*
 * Keeps a stack of at most three on-screen pop-ups for messages, calls and system notices, fed by
 * the trigger methods and drawn every frame by render. Each trigger builds a Popup and passes it
 * to show, which checks quiet mode, puts the row on top, drops the oldest and plays a sound;
 * message first tries to merge into a live row of the same conversation. tick must run regularly:
 * it ends call rows once the call state is no longer 2, rings again every RING_EVERY_MS, starts
 * the exit of non-sticky rows after their stay, and removes rows whose exit has finished. render
 * places the stack with box and animates each row with appear and slide before draw paints it,
 * while a non-null preview replaces the whole list. POPUPS, lastRing and preview are shared static
 * state with no synchronisation.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The little pop-ups that slide in from the screen edge. Calls pin until answered or hung up;
 * everything else fades after a few seconds. Messages of the same conversation stack into one row.
 */
public final class Notifier {
    /**
     * Unscaled pop-up size: draw lays everything out in these units and applies
     * NotifSettings.scale through the pose, while box and render work in scaled screen units.
     */
    static final int W = 168, H = 30;
    /**
     * A row's timeline is IN_MS of slide-in, STAY_MS fully shown, then OUT_MS of slide-out; a
     * non-sticky row starts leaving 5220 ms after shownAt and is removed 260 ms later.
     */
    static final long IN_MS = 220, STAY_MS = 5000, OUT_MS = 260;
    /** How often an incoming call rings again while its pop-up is up. */
    static final long RING_EVERY_MS = 2600;
    /**
     * Rows trimmed beyond this count vanish at once, with no exit animation.
     */
    static final int MAX_SHOWN = 3;

    /**
     * Fields are changed in place by message coalescing, callOver and tick, so one instance lives
     * for the whole time its row is shown.
     */
    static final class Popup {
        final NotifSettings.Kind kind;
        final UUID from; // whose head to show
        UUID talk; // message rows carry their conversation so replies coalesce
        String title, body;
        int count = 1;
        long shownAt;
        boolean sticky; // calls
        /**
         * Any value of 0 or more is the exit start time that appear and tick measure from.
         */
        long leaving = -1; // when leave started

        Popup(NotifSettings.Kind kind, UUID from, String title, String body) {
            this.kind = kind;
            this.from = from;
            this.title = title;
            this.body = body;
            this.shownAt = System.currentTimeMillis();
        }
    }

    private static final List<Popup> POPUPS = new ArrayList<>();
    private static long lastRing;
    static Popup preview; // live sample for the settings screen

    private Notifier() {}

    // -- triggers --------------------------------------------------------

    static void message(UUID talk, UUID from, String name, String text, boolean photo) {
        String body = NotifSettings.hidePreview ? Tr.t("ui.notif.new_message")
                : photo ? (text.isEmpty() ? Tr.t("ui.notif.photo") : Tr.t("ui.notif.photo") + " · " + text)
                        : text;
        // Coalesce with the live row of the same conversation; the title keeps the latest sender.
        for (Popup p : POPUPS) {
            // Only a row that is not yet leaving is reused, so a message arriving while the old
            // row fades out opens a new row.
            if (p.kind == NotifSettings.Kind.MESSAGE
                    && talk.equals(p.talk)
                    && p.leaving < 0) {
                p.count++;
                p.title = name;
                // With hidePreview the body becomes a count, so a third message in a row shows
                // new_messages with 3; otherwise the latest message replaces the body.
                p.body = NotifSettings.hidePreview
                        ? Tr.t("ui.notif.new_messages", p.count)
                        : body;
                // Backdating by IN_MS makes appear return 1 at once, so the slide-in is not
                // replayed, and tick's leave test now fires 5000 ms from this moment.
                p.shownAt = System.currentTimeMillis() - IN_MS; // full visible time again
                // A merged message still sounds, but it skips show, so quiet() is not checked and
                // the row keeps its place in the stack.
                sound(NotifSettings.Kind.MESSAGE, from);
                return;
            }
        }
        Popup n = new Popup(NotifSettings.Kind.MESSAGE, from, name, body);
        n.talk = talk;
        show(n, from);
    }

    static void call(UUID from, String name, String number) {
        // The key's name is read at call time, so the answer hint shows the binding that is
        // current now.
        String key = ClientEvents.OPEN_TABLET.getTranslatedKeyMessage().getString();
        Popup p = new Popup(
                NotifSettings.Kind.CALL,
                from,
                Tr.t("ui.notif.call_from", name),
                (NotifSettings.hidePreview ? "" : number + " · ") + Tr.t("ui.notif.answer", key));
        // sticky keeps tick from starting the exit on a timer; only callOver, directly or through
        // tick, ends a call row.
        p.sticky = true;
        show(p, from);
        // Set even when show drops the pop-up, so the first ring again waits a full RING_EVERY_MS.
        lastRing = System.currentTimeMillis();
    }

    static void system(String text) {
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.notif.tablet"), text), null);
    }

    static void train(String text) {
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.app.stations"), text), null);
    }

    static void garage(String text) {
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.app.garage"), text), null);
    }

    static void submarine(String text) {
        // Counted before show, so these counters grow even when quiet mode drops the pop-up.
        submarineShown++;
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.app.submarine"), text), null);
    }

    static void quests(String text) {
        questsShown++;
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.app.quests"), text), null);
    }

    static void skills(String text) {
        skillsShown++;
        show(new Popup(NotifSettings.Kind.SYSTEM, null, Tr.t("ui.app.skills"), text), null);
    }

    static int submarineShown; // notifications du sous-marin reçues
    static int skillsShown; // notifications de compétences reçues
    static int questsShown; // notifications du journal de quêtes reçues

    private static void show(Popup p, UUID from) {
        // Reloaded per pop-up so quiet(), silent(), the chosen sound and the volume use current
        // settings.
        NotifSettings.load();
        if (NotifSettings.quiet()) return;
        // Index 0 is the top row, and render draws it nearest the anchor; trimming from the end
        // drops the oldest.
        POPUPS.add(0, p); // newest on top
        while (POPUPS.size() > MAX_SHOWN) POPUPS.remove(POPUPS.size() - 1);
        sound(p.kind, from);
    }

    private static void sound(NotifSettings.Kind k, UUID from) {
        // Only the sound is muted here; the pop-up has already been added by show.
        if (NotifSettings.silent()) return;
        SoundBank.play(NotifSettings.sound(k, from), NotifSettings.volume);
        // A call also rings the held object, on top of the app's own ringtone.
        if (k == NotifSettings.Kind.CALL) MobNoiseClient.rang(NotifSettings.volume);
    }

    /** The caller hung up / we hung up: drop any ringing pop-up immediately. */
    static void callOver() {
        // Only marks the exit; tick removes the row after OUT_MS so it slides out, and rows
        // already leaving keep their original start time.
        for (Popup p : POPUPS)
            if (p.kind == NotifSettings.Kind.CALL && p.leaving < 0) p.leaving = System.currentTimeMillis();
    }

    static void clear() {
        // Removal here is immediate, with no exit animation, and also drops the settings preview.
        POPUPS.clear();
        preview = null;
    }

    static void tick() {
        long now = System.currentTimeMillis();
        // Any state other than 2 starts the exit of call rows every tick; callOver skips rows
        // already leaving, so repeating it is harmless.
        boolean ringing = ClientPhoneState.call.state() == Packets.CALL_INCOMING;
        if (!ringing) {
            callOver();
        } else if (now - lastRing > RING_EVERY_MS
                && POPUPS.stream().anyMatch(p -> p.kind == NotifSettings.Kind.CALL && p.leaving < 0)) {
            // Still ringing with a call pop-up up: ring again.
            lastRing = now;
            // The repeat ring picks its sound from the current call's other party rather than from
            // the pop-up's stored sender.
            sound(NotifSettings.Kind.CALL, ClientPhoneState.call.other());
        }
        Iterator<Popup> it = POPUPS.iterator();
        while (it.hasNext()) {
            Popup p = it.next();
            // A row marked here cannot also be removed in this pass, since now minus leaving is 0;
            // removal waits for a later tick.
            if (p.leaving < 0 && !p.sticky && now - p.shownAt > IN_MS + STAY_MS) p.leaving = now;
            // Removing through the iterator lets the list shrink while it is walked.
            if (p.leaving >= 0 && now - p.leaving > OUT_MS) it.remove();
        }
    }

    /** Where the stack sits this frame: {x,y,w,h}. */
    static int[] box(int screenW, int screenH) {
        NotifSettings.load();
        float s = NotifSettings.scale;
        int w = Math.round(W * s), h = Math.round(H * s);
        int m = 4; // margin inside the screen
        // NotifSettings.x and y are mapped across the free space between margins: screenW 480 at
        // scale 1 leaves 480-168-8=304, so x=0.5 gives 4+152=156; Math.max keeps a too-small
        // screen pinned at the margin.
        int x = m + Math.round(NotifSettings.x * Math.max(0, screenW - w - 2 * m));
        int y = m + Math.round(NotifSettings.y * Math.max(0, screenH - h - 2 * m));
        return new int[] {x, y, w, h};
    }

    static void render(GuiGraphics g, int screenW, int screenH) {
        if (POPUPS.isEmpty() && preview == null) return;
        int[] b = box(screenW, screenH);
        // When the box's centre is in the upper half, the stack grows downward; otherwise it grows
        // upward so the extra rows stay on screen.
        boolean down = (b[1] + b[3] / 2 < screenH / 2);
        long now = System.currentTimeMillis();
        List<Popup> list = preview != null ? List.of(preview) : POPUPS;
        int i = 0;
        for (Popup p : list) {
            float t = (p == preview) ? 1f : appear(p, now);
            // Each row steps by the scaled height plus 4*scale; at scale 1 the second row sits 34
            // units from the first.
            int dy = (int) (i * (b[3] + 4 * NotifSettings.scale)) * (down ? 1 : -1);
            // The slide uses 1-t, so a fully shown row (t=1) has no offset.
            int[] off = slide(b, screenW, screenH, 1f - t);
            draw(g, p, b[0] + off[0], b[1] + dy + off[1], NotifSettings.scale, t);
            i++;
        }
    }

    /** 0→1 entry progress, easing out so it lands softly. */
    private static float appear(Popup p, long now) {
        // Leaving runs linearly from 1 to 0 over OUT_MS; entry eases out quadratically, so at 110
        // ms raw t=0.5 gives 0.75.
        if (p.leaving >= 0) return 1f - Math.min(1f, (now - p.leaving) / (float) OUT_MS);
        float t = Math.min(1f, (now - p.shownAt) / (float) IN_MS);
        return 1f - (1f - t) * (1f - t);
    }

    /** Offset (x,y) for the slide: pushed off the nearest edge by t. */
    private static int[] slide(int[] b, int sw, int sh, float k) {
        // Zero or negative push means the row sits at its place.
        if (k <= 0) return new int[] {0, 0};
        int left = b[0], right = sw - b[0] - b[2], top = b[1], bot = sh - b[1] - b[3];
        // Ties go to right, then left, then top, then bottom, in the order of the checks below.
        int min = Math.min(Math.min(left, right), Math.min(top, bot));
        // The push is the edge distance plus the box size plus 4, so at k=1 the box is fully off
        // screen: a box at x=4 with w=168 gets -(4+168+4) = -176 on the left.
        if (min == right) return new int[] {(int) ((right + b[2] + 4) * k), 0};
        if (min == left) return new int[] {(int) (-(left + b[2] + 4) * k), 0};
        if (min == top) return new int[] {0, (int) (-(top + b[3] + 4) * k)};
        return new int[] {0, (int) ((bot + b[3] + 4) * k)};
    }

    // -- drawing ----------------------------------------------------------

    static void draw(GuiGraphics g, Popup p, int x, int y, float s, float alpha) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // Translating before scaling keeps x and y in screen units while everything below is in
        // unscaled W×H units; z=400 lifts the pop-up above shallower GUI layers.
        g.pose().translate(x, y, 400f);
        g.pose().scale(s, s, 1f);
        // Alpha maps to 16..238 in the top byte, never lower than 16; alpha 0.5 gives 119.
        int a = Math.max(16, (int) (alpha * 238)) << 24;
        pill(g, 0, 0, W, H, a | 0x9E6947); // leather rim
        pill(g, 1, 1, W - 2, H - 2, a | 0x23262D); // glass
        // The glint uses half the row's alpha: shifting right and masking back to the top byte
        // turns 238 into 119.
        g.fill(5, 2, W - 5, 3, (a >>> 1) & 0xFF000000 | 0xFFFFFF); // glass glint
        // Head, or an info badge for system notices.
        int fx = 6, fy = 5, fs = 20;
        // A null sender marks a system notice, which gets the badge instead of a head.
        if (p.from != null) {
            PlayerHeads.draw(g, p.from, fx, fy, fs);
        } else {
            g.fill(fx, fy, fx + fs, fy + fs, a | 0xE3B357);
            g.drawString(font, "i", fx + fs / 2 - 1, fy + fs / 2 - 4, 0xFF2B1C10, false);
        }
        // Text.
        int tx = fx + fs + 6, tw = W - tx - 10;
        String app;
        switch (p.kind) {
            case MESSAGE -> app = Tr.t("ui.app.messages").toUpperCase();
            case CALL -> app = Tr.t("ui.app.calls").toUpperCase();
            case SYSTEM -> app = "";
            default -> throw new MatchException(null, null);
        }
        // The suffix only appears after message coalescing has raised count above 1.
        String count = p.count > 1 ? " ×" + p.count : "";
        int titleColour = 0xFFE3B357, bodyColour = 0xFFE6E2D6;
        // Room is taken for the app label, which is drawn at half scale, hence half its width plus
        // a gap of 6.
        String title = fit(font, p.title + count, tw - (app.isEmpty() ? 0 : font.width(app) / 2 + 6));
        g.drawString(font, title, tx, 6, titleColour, false);
        if (!app.isEmpty()) {
            // The app's name, small and dim at the right of the title — where the pop-up came from.
            g.pose().pushPose();
            // At half scale the label's width is halved, so starting at W-10 minus half its width
            // right-aligns it to W-10.
            g.pose().translate(W - 10 - font.width(app) / 2f, 7f, 0f);
            g.pose().scale(0.5f, 0.5f, 1f);
            g.drawString(font, app, 0, 0, 0xFFA8A69C, false);
            g.pose().popPose();
        }
        g.drawString(font, fit(font, p.body, tw), tx, 17, bodyColour, false);
        g.pose().popPose();
    }

    /** Rounded capsule — scanlines of round corners. */
    static void pill(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Corner radius is a quarter of the height, at least 2; H=30 gives 7.
        int r = Math.max(2, h / 4);
        for (int i = 0; i < r; i++) {
            // Each corner scanline is inset by the circle's horizontal reach sampled at the pixel
            // centre (i+0.5), and the same inset is mirrored on the bottom row.
            int inset = r - (int) Math.round(Math.sqrt(r * r - (r - i - 0.5) * (r - i - 0.5)));
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, c);
            g.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, c);
        }
        // The straight middle band covers the rows between the top and bottom corner bands.
        g.fill(x, y + r, x + w, y + h - r, c);
    }

    private static String fit(Font font, String s, int w) {
        if (font.width(s) <= w) return s;
        // The ellipsis width is reserved first; when w is narrower than the ellipsis, only the
        // ellipsis is returned.
        return font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))) + "…";
    }
}
