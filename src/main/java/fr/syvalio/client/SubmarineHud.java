/*
 * Builds up to two rows, the player's own depth and the followed submarine, and paints them as a
 * panel in the top-left corner. rows() holds every visibility check and is rebuilt on each call,
 * so visible() and render() each reread NotifSettings and SubmarineInfo. render sizes the panel
 * from the row texts first, then draws labels, right-aligned values, pressure bars and optional
 * hull lines.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The submarine pressure overlay: the local player's own depth and the depth of
 * the submarine NotifSettings chose to follow.
 */
final class SubmarineHud {
    private SubmarineHud() {}

    private static final int PAD = 4;
    private static final int BAR_H = 2;
    static final int WHITE = 0xFFE8E8E8;
    static final int ORANGE = 0xFFFFAA33;
    static final int RED = 0xFFFF4A3A;
    static final int SOFT = 0xFFA0A4AA;

    /** One line of the panel. */
    record Row(String label, int depth, int limit, String extra, int extraColor) {
    }

    /** Nothing to show unless the feature is allowed, readings are fresh, and HUD is on. */
    static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        // Stale or unavailable readings hide the panel; fresh() also guarantees that data is
        // non-null below.
        if (!SubmarineInfo.available() || !SubmarineInfo.fresh())
            return rows;
        // Settings are reloaded on every call before the HUD flag is read.
        NotifSettings.load();
        if (!NotifSettings.subHud)
            return rows;
        var d = SubmarineInfo.data;
        if (!d.supported())
            return rows;
        // The local player's own depth, if they have descended at all.
        if (d.depth() > 0)
            rows.add(new Row(Tr.t("ui.sub.hud.you"), d.depth(), d.limit(), "", 0));
        // The followed submarine, while live and either submerged or damaged.
        int i = SubmarineInfo.followed();
        if (i >= 0) {
            // followed() indexes this same snapshot, so the index is in range.
            var e = d.subs().get(i);
            // A damaged submarine shows even at depth zero.
            if (e.live() && (e.depth() > 0 || e.breached() || e.cracks() > 0)) {
                String extra = e.breached() ? Tr.t("ui.sub.breach")
                        : e.cracks() > 0 ? Tr.n("ui.sub.cracks", e.cracks()) : "";
                rows.add(new Row(SubmarineInfo.name(e, i), e.depth(), e.crush(), extra, e.breached() ? RED : ORANGE));
            }
        }
        return rows;
    }

    /** Whether there is anything to draw. */
    static boolean visible() {
        return !rows().isEmpty();
    }

    static void render(GuiGraphics g, int width, int height) {
        List<Row> rows = rows();
        if (rows.isEmpty())
            return;
        Font font = Minecraft.getInstance().font;
        // Flips every 400 ms; used for level-2 values and breach text.
        boolean blink = (System.currentTimeMillis() / 400) % 2 == 0;

        // Size the panel to its widest line.
        int w = 0;
        List<String[]> texts = new ArrayList<>();
        for (var r : rows) {
            String value = r.limit > 0
                    ? Tr.t("ui.sub.hud.depth_of", r.depth, r.limit)
                    : Tr.t("ui.sub.hud.depth", r.depth);
            texts.add(new String[] {r.label, value});
            w = Math.max(w, font.width(r.label) + 8 + font.width(value));
            if (!r.extra.isEmpty())
                w = Math.max(w, font.width(r.extra));
        }
        // At least 80 wide, plus padding on both sides.
        w = Math.max(w, 80) + PAD * 2;
        int lineH = 14;
        int h = 6 + rows.size() * lineH + (int) rows.stream().filter(r -> !r.extra.isEmpty()).count() * 10;

        int x = PAD, y = PAD; // top-left corner
        g.fill(x, y, x + w, y + h, 0x90101418);
        g.fill(x, y, x + w, y + 1, 0x60E3B357);

        int ly = y + PAD;
        for (int k = 0; k < rows.size(); k++) {
            var r = rows.get(k);
            int danger = SubmarineInfo.danger(r.depth, r.limit);
            // Level 2 alternates between red and white with the blink; level 1 is orange.
            int color = danger == 2 ? (blink ? RED : WHITE) : danger == 1 ? ORANGE : WHITE;
            g.drawString(font, texts.get(k)[0], x + PAD, ly, SOFT, false);
            String value = texts.get(k)[1];
            g.drawString(font, value, x + w - PAD - font.width(value), ly, color, false);

            // Pressure bar: depth against the limit.
            int by = ly + 10;
            int bw = w - PAD * 2;
            g.fill(x + PAD, by, x + PAD + bw, by + BAR_H, 0xFF2A2E35);
            if (r.limit > 0) {
                int fill = (int) Math.round(bw * Math.min(1.0, r.depth / (double) r.limit));
                g.fill(x + PAD, by, x + PAD + fill, by + BAR_H,
                        danger == 2 ? RED : danger == 1 ? ORANGE : 0xFF57B0E3);
            }
            ly += lineH;

            if (!r.extra.isEmpty()) {
                // Hull state under the bar; a breach blinks.
                g.drawString(font, r.extra, x + PAD, ly - 1, r.extraColor == RED && !blink ? WHITE : r.extraColor, false);
                ly += 10;
            }
        }
    }
}
