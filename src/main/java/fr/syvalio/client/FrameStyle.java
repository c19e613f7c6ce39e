/*
 * Paints the tablet's outer frame in GUI pixels. drawBody lays down a bevelled flat body, blends
 * the railway casing texture over it at low alpha, redraws the top and bottom edge lines over the
 * texture, and then adds the brass camera plate and the nameplate when asked. Both plates follow
 * the same order: pocket first, then the brass block, then the details, with each group of detail
 * fills wrapped in drawManaged. The public band sizes tell callers how much room the frame takes
 * around the screen, and namePlate places its plate from the bottom band. The single shared
 * instance holds nothing but constants.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The tablet's physical build as Create casing: a bevelled body overlaid with
 * the railway-casing texture, with recessed brass plates for the camera at the
 * top and a nameplate at the bottom. {@link CasingRenderer} supplies the
 * textured surfaces.
 */
public final class FrameStyle {

    /** Side band between the body edge and the screen. */
    public final int side = 8;

    /** Top band -> hosts the camera plate. */
    public final int top = 10;

    /** Bottom band -> hosts the nameplate. */
    public final int bottom = 15;

    /** Engraving colour. */
    final int engrave = 0xFF6B4A1A;

    final int engraveHi = 0xFFF6D98A;

    /** Shared instance. */
    public static final FrameStyle current = new FrameStyle();

    /**
     * Casing textures from the create namespace, resolved by tex to textures/block/<name>.png and
     * both passed to CasingRenderer.casing.
     */
    private static final ResourceLocation RAILWAY = tex("railway_casing");
    private static final ResourceLocation RAILWAY_CT = tex("railway_casing_connected");
    /** Brightest the casing texture is allowed to get - leaves the drawn icons legible. */
    private static final float TEXTURE_ALPHA = 0.34f;

    /** Minimum width of the plate at the top. */
    private static final int TOP_PLATE_W = 56;

    /** Bottom-panel nameplate width. */
    private static final int NAME_PLATE_W = 76;

    /** Ventilation slot width. */
    private static final int SLOT_W = 2;

    /**
     * Gap between neighbouring vent slots; together with SLOT_W it gives the 5-pixel step from one
     * slot position to the next.
     */
    private static final int SLOT_GAP = 3;

    /**
     * Slots drawn on each side of the centerline; cameraPlate sizes the plate from the outermost
     * one.
     */
    private static final int SLOTS = 2;

    /** First slot's inner edge, measured from the centerline. */
    private static final int FIRST_SLOT = 6;

    /**
     * Private, so current stays the only instance.
     */
    private FrameStyle() {
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("create", "textures/block/" + name + ".png");
    }

    /** The nameplate carries no label. */
    boolean showsName() {
        return false;
    }

    /**
     * The casing body - dyed with {@code shell} unless it is -1, which gives the
     * stone look - optionally fitted with the camera plate and the nameplate.
     */
    @SuppressWarnings("deprecation")
    void drawBody(GuiGraphics g, int x, int y, int w, int h, int shell, boolean topPlate, boolean bottomPlate) {
        // -1 selects the undyed stone look. Any other value has its alpha byte ignored, because
        // shade rebuilds an opaque colour from the RGB bytes alone.
        boolean dyed = shell != -1;
        // A dyed body uses the shell colour at 85%, the highlight at full strength and the shadow
        // at 50%, so the bevel reads lighter on the top and left edges and darker on the bottom
        // and right.
        int body = dyed ? shade(shell, 0.85f) : 0xFF2A2D33;
        int hi = dyed ? shade(shell, 1f) : 0xFF3C4048;
        int lo = dyed ? shade(shell, 0.5f) : 0xFF1A1C20;
        g.drawManaged(() -> flat(g, x, y, w, h, body, hi, lo, 2));
        RenderSystem.enableBlend();
        // The texture is blended at alpha 0.34 over stone and at 0.34 × 0.6 ≈ 0.20 over a dye, so
        // the dyed colour keeps showing through.
        g.setColor(1f, 1f, 1f, dyed ? TEXTURE_ALPHA * 0.6f : TEXTURE_ALPHA);
        CasingRenderer.casing(g, RAILWAY, RAILWAY_CT, x, y, w, h);
        // setColor tints everything drawn after it, so without this reset the edge lines and
        // plates would be faded as well.
        g.setColor(1f, 1f, 1f, 1f);
        g.drawManaged(() -> {
            // Re-lays the top highlight and bottom shadow at 0x55 alpha over the texture, keeping
            // the shell's RGB and insetting by 2 pixels to match the bevel cut.
            g.fill(x + 2, y, x + w - 2, y + 1, 0x55000000 | (hi & 0xFFFFFF));
            g.fill(x + 2, y + h - 1, x + w - 2, y + h, 0x55000000 | (lo & 0xFFFFFF));
        });
        // brass plates are drawn only where the caller asks for them
        if (topPlate) cameraPlate(g, x, y, w);
        if (bottomPlate) namePlate(g, x, y, w, h);
    }

    /**
     * Scales each RGB byte by k with truncation and forces full alpha; for example 0xFF804020 at
     * 0.5 gives 0xFF402010. Callers pass k between 0.5 and 1, so every byte stays within 0–255.
     */
    private static int shade(int rgb, float k) {
        return 0xFF000000
                | ((int) (((rgb >> 16) & 0xFF) * k) << 16)
                | ((int) (((rgb >> 8) & 0xFF) * k) << 8)
                | (int) ((rgb & 0xFF) * k);
    }

    /** One brass plate at the top with ventilation slots either side, two lights and two screws. */
    private void cameraPlate(GuiGraphics g, int x, int y, int w) {
        // Outer edge of the slot farthest from the centerline: 6 + 1 × (2 + 3) + 2 = 13.
        int lastSlot = FIRST_SLOT + (SLOTS - 1) * (SLOT_W + SLOT_GAP) + SLOT_W;
        // light gap, light width and margin beyond the last slot
        int pw = Math.max(TOP_PLATE_W, 2 * (lastSlot + 3 + 4 + 8));
        int cx = x + w / 2;
        int px = cx - pw / 2;
        // The 8-pixel plate spans y + 1 to y + 9, inside the 10-pixel top band.
        int py = y + 1;
        int ph = 8;
        pocket(g, px, py, pw, ph);
        CasingRenderer.block(g, CasingRenderer.BRASS_BLOCK, px, py, pw, ph);
        // Row where the 3-pixel-tall screws and slots start, placed near the plate's vertical
        // middle: py + 3.
        int sy = py + ph / 2 - 1;
        g.drawManaged(() -> cameraDetails(g, px, pw, sy, cx, lastSlot));
    }

    /** The plate's screws, vent slots and the two lights - drawn over the plate. */
    private void cameraDetails(GuiGraphics g, int px, int pw, int sy, int cx, int lastSlot) {
        // The right offset is 6 because a screw is 3 wide, so each screw sits 3 pixels in from its
        // plate edge.
        screw(g, px + 3, sy);
        screw(g, px + pw - 6, sy);
        for (int i = 0; i < SLOTS; i++) {
            // dx is each slot's inner edge measured from the centerline (6, then 11); left slots
            // mirror right slots around cx.
            int dx = FIRST_SLOT + i * (SLOT_W + SLOT_GAP);
            g.fill(cx - dx - SLOT_W, sy, cx - dx, sy + 3, 0xFF4A2F12);
            g.fill(cx + dx, sy, cx + dx + SLOT_W, sy + 3, 0xFF4A2F12);
        }
        // The light starts 3 pixels past the outer slot, at cx + 16, with a 5×5 dark surround from
        // lx - 1 to lx + 4.
        int lx = cx + lastSlot + 3;
        int ly = sy - 1;
        g.fill(lx - 1, ly - 1, lx + 4, ly + 4, 0xFF2B1C10);
        g.fill(lx, ly, lx + 3, ly + 3, 0xFF74C25A);
        g.fill(lx, ly, lx + 1, ly + 1, 0xFFC8F0B0);

        // Mirrors the light: cx - 13 - 6 = cx - 19, so this 3-wide square ends at cx - 16, the
        // same distance from the centre as the light's start.
        int sx = cx - lastSlot - 6;
        g.fill(sx - 1, ly - 1, sx + 4, ly + 4, 0xFF2B1C10);
        g.fill(sx, ly, sx + 3, ly + 3, 0xFF15171B);
        g.fill(sx + 2, ly, sx + 3, ly + 1, 0xFF6F97EF);
    }

    /**
     * A cased nameplate: a casing pocket in the bottom band with mount
     * screws.
     */
    private void namePlate(GuiGraphics g, int x, int y, int w, int h) {
        int pw = NAME_PLATE_W;
        int px = x + w / 2 - pw / 2;
        // Places the plate 2 pixels below the top of the bottom band. With ph 11, its lower edge
        // lands 2 pixels above the body's bottom, which leaves room for the pocket rim.
        int py = y + h - bottom + 2;
        int ph = 11;
        pocket(g, px, py, pw, ph);
        CasingRenderer.block(g, CasingRenderer.BRASS_BLOCK, px, py, pw, ph);
        int sy = py + ph / 2 - 1;
        g.drawManaged(() -> {
            screw(g, px + 4, sy);
            screw(g, px + pw - 7, sy);
        });
    }

    /**
     * Draws a dark frame 2 pixels larger than the plate on every side and then overdraws its last
     * row in a lighter colour. The brass is painted over the middle afterwards, so only the rim
     * stays visible.
     */
    private static void pocket(GuiGraphics g, int px, int py, int pw, int ph) {
        g.drawManaged(() -> {
            g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0xFF141518);
            g.fill(px - 2, py + ph + 1, px + pw + 2, py + ph + 2, 0xFF44484F);
        });
    }

    /**
     * Lays a 3×3 head, then a 2×2 patch over its top-left, then a 2-pixel stroke on its middle
     * row, each layer covering the previous one.
     */
    private static void screw(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 3, y + 3, 0xFF5A3A14);
        g.fill(x, y, x + 2, y + 2, 0xFF2B1C10);
        g.fill(x, y + 1, x + 2, y + 2, 0xFF9E6947);
    }

    /**
     * Fills cut + 1 stacked rectangles that widen as they shrink vertically, leaving stepped
     * corners empty. With cut 2, rows y and y + h - 1 span only x + 2 to x + w - 2, while the full
     * width covers y + 2 to y + h - 2. The edge lines then add the highlight on the top and left
     * and the shadow on the bottom and right.
     */
    private static void flat(GuiGraphics g, int x, int y, int w, int h, int body, int hi, int lo, int cut) {
        for (int i = 0; i <= cut; i++) g.fill(x + cut - i, y + i, x + w - cut + i, y + h - i, body);
        g.fill(x + cut, y, x + w - cut, y + 1, hi);
        g.fill(x, y + cut, x + 1, y + h - cut, hi);
        g.fill(x + cut, y + h - 1, x + w - cut, y + h, lo);
        g.fill(x + w - 1, y + cut, x + w, y + h - cut, lo);
    }
}
