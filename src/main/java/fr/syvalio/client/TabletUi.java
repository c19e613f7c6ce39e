/*
 * Draws the shared look of the tablet pages: palette constants, wallpaper and photo backgrounds,
 * bevelled and Create-textured buttons, item and head slots, and small-text layout helpers built
 * on the screen's font. Every drawing call uses the live mouseX/mouseY for hover, and each button
 * appends a Hit to hits while it is drawn, so the click targets follow whatever was rendered, in
 * draw order. Textured pieces go through nine() and CasingRenderer, and colour variants come from
 * mix(). The Tr helpers are not used here; translated strings arrive as plain labels.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Screen chrome shared by every tablet page: colour tokens, the Create widgets, item slots and the screen-space hit list. */
abstract class TabletUi extends Screen {
    // Palette (ARGB).
    static final int BG = 0xFF20232A;
    static final int PANEL = 0xFF2F333B;
    static final int PANEL_HI = 0xFF434853;
    static final int PANEL_LO = 0xFF1A1C21;
    static final int TEXT = 0xFFECE8DC;
    static final int MUTED = 0xFFA8A69C;
    static final int BRASS = 0xFFE3B357;
    static final int BRASS_HI = 0xFFFFEB8C;
    static final int BRASS_LO = 0xFF9E6947;
    static final int GREEN = 0xFF74C25A;
    static final int RED = 0xFFFF5A4A;
    static final int REDSTONE = 0xFFC8281E;
    static final int ALLOY = 0xFF9AA49D;
    static final int ALLOY_HI = 0xFFB4C1B8;
    static final int ALLOY_LO = 0xFF60635F;
    static final int OUTLINE = 0xFF2B1C10;

    /**
     * A screen-space click target; contains() is half-open, so x=10, w=5 matches px 10 up to but
     * not including 15, and two buttons that touch never both claim a pixel.
     */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * Appended to by hit() each time a button is drawn, so its contents mirror the buttons
     * rendered and their order.
     */
    final List<Hit> hits = new ArrayList<>();
    /**
     * inside() reads these for hover, so they must hold the current cursor position before buttons
     * are drawn.
     */
    int mouseX, mouseY;

    TabletUi(Component title) {
        super(title);
    }

    // Create's own GUI textures.
    private static final ResourceLocation DISPLAY_LINK =
            ResourceLocation.fromNamespaceAndPath("create", "textures/gui/display_link.png");
    private static final ResourceLocation WIDGETS = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/widgets.png");

    /** 9-slice draw: corners, edges and middle mapped from the given texture region. */
    private void nine(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
            int u, int v, int uw, int vh, int l, int r, int t, int b) {
        // Widths of the stretched middle on screen and in the texture; e.g. w=100, h=20 over a
        // 226x15 region with borders 3,3,3,2 gives mw=94, mh=15, umw=220, vmh=10.
        int mw = w - l - r, mh = h - t - b, umw = uw - l - r, vmh = vh - t - b;
        // Each entry is {screen x, screen width, texture u, texture width}; only the middle column
        // differs in the two widths, so corners stay unscaled and edges stretch.
        int[][] cols = {{x, l, u, l}, {x + l, mw, u + l, umw}, {x + w - r, r, u + uw - r, r}};
        int[][] rows = {{y, t, v, t}, {y + t, mh, v + t, vmh}, {y + h - b, b, v + vh - b, b}};
        // The nine quads are queued against a 256x256 texture and only sent when draw(tex) runs.
        var batch = new CasingRenderer.Batch(g, 256, 256);
        for (int[] c : cols) for (int[] rw : rows) {
            batch.add(c[0], rw[0], c[1], rw[1], c[2], rw[2], c[3], rw[3]);
        }
        batch.draw(tex);
    }

    /** Tiles a square region of the display-link texture over the area. */
    private void tileGui(GuiGraphics g, int x, int y, int w, int h, int u, int v, int size) {
        // The last tile in each row and column is cut down by Math.min; with size 16 and w 40 the
        // widths are 16, 16 and 8.
        for (int ty = y; ty < y + h; ty += size) {
            for (int tx = x; tx < x + w; tx += size) {
                g.blit(DISPLAY_LINK, tx, ty, u, v, Math.min(size, x + w - tx), Math.min(size, y + h - ty), 256, 256);
            }
        }
    }

    /** Text colours. */
    static final int INK = 0xFFE6E2D6;
    static final int INK_SOFT = 0xFFA8A69C;
    static final int INK_ACCENT = BRASS;
    static final int INK_ALERT = 0xFFFF7A66;
    static final int INK_OK = 0xFF8FD47A;
    static final int BRASS_INK = BRASS;
    static final int BRASS_SOFT = 0xFFC8A060;

    static final int LIGHT = 0xFFE0E0E0;
    static final int ONLINE = 0xFF3FA535;
    static final int OFFLINE = 0xFF6A6A6A;

    /** The flat fill drawn beneath everything. */
    static final int SCREEN_BG = 0xFF1E2126;

    static final float BG_TEXTURE = 0.2f;
    static final float BG_EDGE_EXTRA = 0.08f;
    static final int BG_EDGE = 12;
    /** Widget sprite columns: grey and green. */
    static final int BTN_GREY = 0;
    static final int BTN_GREEN = 72;

    /** Flat wallpaper colour overlaid with the tiled motif texture, plus a faint extra layer along the edges. */
    void background(GuiGraphics g, int x, int y, int w, int h) {
        // Must run first so that colour, motif and strength are current before they are read.
        Wallpaper.load();
        g.fill(x, y, x + w, y + h, Wallpaper.colour);
        var tex = Wallpaper.motif.texture;
        // strength is a percentage: 40 gives a tile alpha of 0.4, and 0 skips the texture
        // entirely.
        if (tex != null && Wallpaper.strength > 0) {
            RenderSystem.enableBlend();
            g.setColor(1, 1, 1, Wallpaper.strength / 100f);
            CasingRenderer.tiledClipped(g, tex, x, y, x, y, w, h, 96, 96, 16, 16, 128, 128);
            // Rim strips drawn once more at low alpha so the edges read slightly stronger.
            int rim = Math.min(12, Math.min(w, h) / 4);
            if (rim > 0) {
                g.setColor(1, 1, 1, 0.08f);
                int[][] strips = {{x, y, w, rim}, {x, y + h - rim, w, rim},
                        {x, y + rim, rim, h - 2 * rim}, {x + w - rim, y + rim, rim, h - 2 * rim}};
                for (var s : strips) CasingRenderer.tiledClipped(g, tex, x, y, s[0], s[1], s[2], s[3],
                        96, 96, 16, 16, 128, 128);
            }
            // Restores an untinted, opaque colour so later draws are not faded by the wallpaper
            // alpha.
            g.setColor(1, 1, 1, 1);
        }
    }

    /**
     * The chosen photo as a full-bleed wallpaper (cover: scale to fill, crop the overflow), optionally
     * mirrored, with a scrim sized by the user's dim. Falls back to {@link #background} until it loads.
     */
    void wallpaper(GuiGraphics g, int x, int y, int w, int h) {
        // With no photo chosen, or while PhotoCache has nothing for the id, the call falls back to
        // the textured background.
        String id = Wallpaper.shownPhoto();
        PhotoCache.Entry e = id == null ? null : PhotoCache.get(id);
        if (e == null) { background(g, x, y, w, h); return; }
        // Cover scaling takes the larger ratio. For a 320x180 area and a 640x480 photo, sc =
        // max(0.5, 0.375) = 0.5, giving uw=640, vh=360, u=0, v=60, so 60 rows are cropped from the
        // top and from the bottom.
        double sc = Math.max((double) w / e.width(), (double) h / e.height());
        int uw = (int) Math.round(w / sc), vh = (int) Math.round(h / sc);
        int u = (e.width() - uw) / 2, v = (e.height() - vh) / 2;
        // Mirror through the pose rather than with inverted UVs.
        var pose = g.pose();
        pose.pushPose();
        // Translating to the far edge and scaling by -1 maps drawing coordinates 0..w onto x+w..x,
        // which mirrors the image in place.
        pose.translate(Wallpaper.flipH ? x + w : x, Wallpaper.flipV ? y + h : y, 0);
        pose.scale(Wallpaper.flipH ? -1 : 1, Wallpaper.flipV ? -1 : 1, 1);
        // A single flip swaps triangle winding, so culling must be off while drawing it.
        boolean flipped = Wallpaper.flipH != Wallpaper.flipV;
        if (flipped) com.mojang.blaze3d.systems.RenderSystem.disableCull();
        g.blit(e.texture(), 0, 0, w, h, (float) u, (float) v, uw, vh, e.width(), e.height());
        g.flush(); // still inside the pose: the batched frame must draw mirrored, not at the restored matrix
        if (flipped) com.mojang.blaze3d.systems.RenderSystem.enableCull();
        pose.popPose();
        // dim runs 0–100 and maps to an alpha of 0–255; dim 50 gives round(127.5) = 128. The scrim
        // reuses the wallpaper colour's RGB.
        int alpha = Math.round(Wallpaper.dim * 2.55f);
        if (alpha > 0) g.fill(x, y, x + w, y + h, (alpha << 24) | (Wallpaper.colour & 0x00FFFFFF));
    }

    /** A dark bar with a lit top edge and a shadowed bottom edge. */
    void bar(GuiGraphics g, int x, int y, int w, int h) {
        g.drawManaged(() -> {
            g.fill(x, y, x + w, y + h, 0xFF353941);
            g.fill(x, y, x + w, y + 1, 0xFF4A4F58);
            g.fill(x, y + h - 1, x + w, y + h, 0xFF22252A);
        });
    }

    /** A dark strip with a brass underline and left edge. */
    void brassBar(GuiGraphics g, int x, int y, int w, int h) {
        g.drawManaged(() -> {
            g.fill(x, y, x + w, y + h, 0xFF2A2D33);
            g.fill(x, y + h - 1, x + w, y + h, BRASS);
            g.fill(x, y, x + 2, y + h, BRASS);
        });
    }

    /**
     * Whether Create's display-link texture still comes from Create itself rather than a resource pack
     * override; cached until {@link #resetGuiCheck()}.
     */
    private static Boolean createGuiUntouched;

    /**
     * The result is computed once and reused until resetGuiCheck(). A missing resource yields "",
     * which counts as touched and selects the drawn fallback.
     */
    static boolean createGuiUntouched() {
        if (createGuiUntouched == null) {
            String source = Minecraft.getInstance().getResourceManager()
                    .getResource(DISPLAY_LINK).map(r -> r.sourcePackId())
                    .orElse("");
            // Only packs whose id is "create", or starts with "mod/create", count as Create's own
            // texture.
            createGuiUntouched = source.equals("create") || source.startsWith("mod/create");
        }
        return createGuiUntouched;
    }

    /** Resource reloads enable or disable packs, so the fallback choice must be re-read. */
    static void resetGuiCheck() {
        createGuiUntouched = null;
    }

    /** Drawn stand-in for the display-link strip: dark surround, brass face, bevel lines and a diagonal grain. */
    private void drawnBrass(GuiGraphics g, int x, int y, int w, int h) {
        // These local colours are the ones used inside this method, not the class palette.
        final int METAL = 0xFF6B4A1A, BRASS = 0xFFE0AE52, HI = 0xFFFBE09A, LO = 0xFFB07A34;
        g.fill(x, y, x + w, y + h, METAL);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BRASS);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, HI);     // top-lit crease
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, LO);
        // Faint diagonal lines every 4px across the face.
        for (int i = x + 3; i < x + w - 3; i += 4)
            for (int k = 0; k < h - 4; k++)
                if (i + k < x + w - 2)
                    g.fill(i + k, y + 2 + k, i + k + 1, y + 3 + k, 0x22FFF4C4);
    }

    /** Status bar background: Create's display-link strip when untouched, else the drawn brass bar. */
    void statusBack(GuiGraphics g, int x, int y, int w, int h) {
        // Maps the 226x15 strip at the texture's origin, with 3px left, right and top borders and
        // a 2px bottom border, so any width keeps crisp ends.
        if (createGuiUntouched())
            nine(g, DISPLAY_LINK, x, y, w, h, 0, 0, 226, 15, 3, 3, 3, 2);
        else drawnBrass(g, x, y, w, h);
    }

    /** A recessed item slot. */
    void slotFrame(GuiGraphics g, int x, int y, int w, int h) {
        g.drawManaged(() -> {
            // Dark well with lit bottom and right edges.
            g.fill(x, y, x + w, y + h, 0xFF15171B);
            g.fill(x, y + h - 1, x + w, y + h, 0xFF4A4F58);
            g.fill(x + w - 1, y, x + w, y + h, 0xFF4A4F58);
        });
    }

    /** A recessed item slot with the stack in it. */
    void slot(GuiGraphics g, int x, int y, ItemStack stack) {
        // An 18px frame with the 16px item drawn one pixel in, so the item sits inside the lit
        // border. Empty stacks leave the well bare.
        slotFrame(g, x, y, 18, 18);
        if (!stack.isEmpty()) {
            g.renderItem(stack, x + 1, y + 1);
        }
    }

    /** A subtle modal scrim over the wallpaper. */
    void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0x70000000);
        g.fill(x, y, x + w, y + 1, 0x40FFFFFF);
    }

    /** An EditBox on a styled well with a brass ring while focused. */
    void field(GuiGraphics g, EditBox box, int x, int y, int w) {
        // Repositions the EditBox on every call, so the box follows the layout. It is inset 5px
        // horizontally and 4px vertically inside the 16px-high well.
        bar(g, x, y, w, 16);
        if (box.isFocused()) {
            g.renderOutline(x, y, w, 16, BRASS);
        }
        box.setX(x + 5);
        box.setY(y + 4);
        box.setWidth(w - 10);
    }

    /** Group icon, player head, or a "?" placeholder for unknown players. */
    void face(GuiGraphics g, UUID id, boolean known, int x, int y, int size) {
        // Groups are checked before known, so a group id always shows the group icon, never a
        // head.
        if (ClientPhoneState.groups.containsKey(id)) {
            groupFace(g, x, y, size);
            return;
        }
        if (known) {
            PlayerHeads.draw(g, id, x, y, size);
        } else {
            g.fill(x, y, x + size, y + size, 0xFF3A3E46);
            g.pose().pushPose();
            // Integer division keeps the glyph scale whole: a size of 16 or 24 gives 1, and 32
            // gives 2.
            float k = Math.max(1, size / 16);
            // Centres the "?" horizontally by its scaled width and vertically by about half its
            // 7px height times k.
            g.pose().translate(x + size / 2f - font.width("?") * k / 2f + k / 2f, y + size / 2f - 3.5f * k, 0);
            g.pose().scale(k, k, 1f);
            g.drawString(font, "?", 0, 0, MUTED, false);
            g.pose().popPose();
        }
    }

    /** Two silhouettes as flat pixels: a row of group mates, one in front. */
    private static void groupFace(GuiGraphics g, int x, int y, int size) {
        g.drawManaged(() -> {
        g.fill(x, y, x + size, y + size, 0xFF2C4A63);
        int back = 0xFF7FA8C8, front = 0xFFDDEBF5, base = 0xFF2C4A63;
        // Each row is {x0, y0, x1, y1, colour} on a 16-unit grid, scaled by size/16 at draw time.
        int[][] px = {
            // far head
            {9, 2, 13, 6, back},
            // far body
            {8, 7, 15, 13, back},
            // near head
            {3, 4, 8, 9, front},
            // near body
            {1, 10, 10, 15, front},
        };
        for (var r : px) {
            // Before each front shape, a base-coloured rectangle one unit wider on the left, right
            // and top is drawn, cutting a gap into the back figure. At size 32 the near head's cut
            // spans x+4 to x+18.
            if (r[4] == front) {
                g.fill(x + (r[0] - 1) * size / 16, y + (r[1] - 1) * size / 16, x + (r[2] + 1) * size / 16, y + r[3] * size / 16, base);
            }
            g.fill(x + r[0] * size / 16, y + r[1] * size / 16, x + r[2] * size / 16, y + r[3] * size / 16, r[4]);
        }
        });
    }

    /** face() with an online dot in the corner. */
    void face(GuiGraphics g, Packets.Contact c, int x, int y, int size) {
        face(g, c.uuid(), c.saved(), x, y, size);
        // The offline veil is drawn before the corner marker, so the presence dot stays at full
        // brightness.
        if (!c.online()) g.fill(x, y, x + size, y + size, 0x80101114); // veil for the offline
        // A 5x5 dark backing around the 3x3 dot, hanging one pixel past the face's corner.
        g.fill(x + size - 4, y + size - 4, x + size + 1, y + size + 1, 0xFF1A1C20);
        dot(g, x + size - 3, y + size - 3, c.online());
    }

    /** An item-slot frame with the head inside it. */
    void headSlot(GuiGraphics g, Packets.Contact c, int x, int y) {
        slotFrame(g, x, y, 18, 18);
        face(g, c.uuid(), c.saved(), x + 1, y + 1, 16);
        if (!c.online()) g.fill(x + 1, y + 1, x + 17, y + 17, 0x80101114); // veil for the offline
    }

    /** A small presence dot. */
    void dot(GuiGraphics g, int x, int y, boolean online) {
        g.fill(x, y, x + 3, y + 3, online ? ONLINE : OFFLINE);
    }

    /** A button: grey bevel, or Create's green widget sprite when accented. */
    void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean accent, Runnable action) {
        createButton(g, label, x, y, w, h, accent ? BTN_GREEN : BTN_GREY, action);
    }

    /**
     * A button whose face comes from column {@code u} of {@code create:textures/gui/widgets.png};
     * {@link #BTN_GREY} draws a plain grey bevel instead.
     */
    void createButton(GuiGraphics g, String label, int x, int y, int w, int h, int u, Runnable action) {
        // Hover is taken from the current mouse position. The grey path paints a lightened bevel,
        // while textured columns nine-slice one 18x18 cell with 1px borders.
        boolean hover = inside(x, y, w, h);
        if (u == BTN_GREY) {
            int c = 0xFF4A4F58;
            bevel(g, x, y, w, h, hover ? lighten(c) : c);
            buttonLabel(g, label, x, y, w, h);
            hit(x, y, w, h, action);
            return;
        }
        nine(g, WIDGETS, x, y, w, h, hover && u == 0 ? 18 : u, 0, 18, 18, 1, 1, 1, 1);
        // Textured buttons show hover as a white overlay at alpha 0x30 inside the border.
        if (hover && u != 0) g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x30FFFFFF);
        buttonLabel(g, label, x, y, w, h);
        hit(x, y, w, h, action);
    }

    /** A bevelled button in the given colour; PANEL falls back to the standard grey button. */
    void buttonColored(GuiGraphics g, String label, int x, int y, int w, int h, int color, Runnable action) {
        // Compared by value, so any caller passing the PANEL colour gets the standard grey button.
        if (color == PANEL) {
            createButton(g, label, x, y, w, h, BTN_GREY, action);
            return;
        }
        bevel(g, x, y, w, h, inside(x, y, w, h) ? lighten(color) : color);
        buttonLabel(g, label, x, y, w, h);
        hit(x, y, w, h, action);
    }

    /**
     * The fill colour is lightened along the top and left edges, with black lines on the bottom
     * and right.
     */
    void bevel(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.drawManaged(() -> {
            g.fill(x, y, x + w, y + h, c);
            g.fill(x, y, x + w, y + 1, lighten(c));
            g.fill(x, y, x + 1, y + h, lighten(c));
            g.fill(x, y + h - 1, x + w, y + h, 0xFF000000);
            g.fill(x + w - 1, y, x + w, y + h, 0xFF000000);
        });
    }

    /** Centred white label with shadow; drawn at 75% when it doesn't fit. */
    private void buttonLabel(GuiGraphics g, String label, int x, int y, int w, int h) {
        int fw = font.width(label);
        // Full size is used only when there is 2px of margin on each side and the button is at
        // least 11px tall. Otherwise the 75% branch shifts left by fw*0.375, half the scaled
        // width, to stay centred.
        if (fw <= w - 4 && h >= 11) {
            g.drawString(font, label, x + (w - fw) / 2 + 1, y + (h - 8) / 2 + 1, -1, true);
        } else {
            g.pose().pushPose();
            g.pose().translate(x + w / 2f - fw * 0.375f, y + h / 2f - 3, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, label, 0, 0, -1, true);
            g.pose().popPose();
        }
    }

    /** Unread count badge, capped at "9+". */
    void badge(GuiGraphics g, int x, int y, int n) {
        // n = 12 shows "9+". The badge is at least 9px wide, or the small text width plus 4.
        String s = n > 9 ? "9+" : String.valueOf(n);
        int w = Math.max(9, smallWidth(s) + 4);
        g.fill(x, y, x + w, y + 9, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + 8, RED);
        small(g, s, x + w / 2 - smallWidth(s) / 2, y + 2, 0xFFFFFFFF);
    }

    /** Truncate with … to fit a pixel width. */
    String fit(String s, int maxW) {
        // One character is removed per pass, and at least one is always kept, so very narrow
        // widths still return a character plus the ellipsis.
        if (font.width(s) <= maxW) return s;
        String out = s;
        while (out.length() > 1 && font.width(out + "…") > maxW) out = out.substring(0, out.length() - 1);
        return out + "…";
    }

    /** An image scaled to fit inside the box, centred on a dark stage. */
    void drawPhoto(GuiGraphics g, PhotoCache.Entry e, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF101114);
        if (e == null) {
            small(g, "…", x + w / 2 - 2, y + h / 2 - 3, MUTED);
            return;
        }
        // Contain scaling takes the smaller ratio. A 200x100 photo in a 100x100 box gives s=0.5
        // and a 100x50 image placed 25px down.
        double s = Math.min((double) w / e.width(), (double) h / e.height());
        int dw = (int) (e.width() * s), dh = (int) (e.height() * s);
        g.blit(e.texture(), x + (w - dw) / 2, y + (h - dh) / 2, dw, dh, 0, 0, e.width(), e.height(), e.width(), e.height());
    }

    /** A left-anchored 8px label. */
    void text(GuiGraphics g, String s, int x, int y, int color) {
        g.drawString(font, s, x, y, color, false);
    }

    /** A centred 8px label. */
    void centered(GuiGraphics g, String s, int cx, int y, int color) {
        g.drawString(font, s, cx - font.width(s) / 2, y, color, false);
    }

    /** Text at 75% scale. */
    void small(GuiGraphics g, String s, int x, int y, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, color, false);
        g.pose().popPose();
    }

    List<String> smallLines(String s, int maxSmallWidth) {
        var out = new ArrayList<String>();
        // The limit is divided by 0.75 because lines are measured at full size but drawn at 75%;
        // 90 small pixels allows 120 font units.
        font.getSplitter().splitLines(s, (int) (maxSmallWidth / 0.75f), Style.EMPTY)
                .forEach(l -> out.add(l.getString()));
        return out;
    }

    int smallWidth(String s) {
        // Rounded up, so a width computed from this never comes out narrower than the text drawn.
        return (int) Math.ceil(font.width(s) * 0.75f);
    }

    /** Small text word-wrapped to a width, the last line ellipsized; returns the y below it. */
    int note(GuiGraphics g, String text, int x, int y, int w, int color) {
        var line = new StringBuilder();
        // Words split on single spaces. A word wider than w still gets its own line, and only the
        // final line is ellipsized. Each line advances y by 9.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && smallWidth(next) > w) {
                small(g, line.toString(), x, y, color);
                y += 9;
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        if (!line.isEmpty()) { small(g, ellipsize(line.toString(), w), x, y, color); y += 9; }
        return y;
    }

    String ellipsize(String s, int maxSmallWidth) {
        if (smallWidth(s) <= maxSmallWidth) return s;
        String out = s;
        while (out.length() > 1 && smallWidth(out + "…") > maxSmallWidth) out = out.substring(0, out.length() - 1);
        return out + "…";
    }

    /**
     * Moves a quarter of the way to white; 0xFF4A4F58 becomes 0xFF777B81.
     */
    static int lighten(int c) {
        return mix(c, 0xFFFFFFFF, 0.25f);
    }

    static int darken(int c) {
        return mix(c, 0xFF000000, 0.35f);
    }

    private static int mix(int from, int to, float t) {
        // Channels are blended separately and truncated. Alpha is always forced to 0xFF, whatever
        // the inputs carry.
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    /** Perceived brightness 0–255. */
    private static int brightness(int c) {
        // Weighted sum of the channels, 299/587/114 per thousand, following the usual
        // perceived-brightness weights.
        return (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
    }

    /**
     * Uses the same half-open bounds as Hit.contains.
     */
    boolean inside(int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    void hit(int x, int y, int w, int h, Runnable action) {
        hits.add(new Hit(x, y, w, h, action));
    }
}
