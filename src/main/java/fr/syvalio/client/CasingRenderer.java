/*
 * Draws framed GUI boxes from block textures in the "create" namespace. Batch gathers textured
 * quads for one sheet into a single buffer against a pose captured when the batch is made, and
 * uploads them in one draw call. tiled and tiledClipped tile a texture region over an area through
 * a Batch. interior fills a frame's inner area, cutting out an optional hole by drawing four
 * clipped strips on one shared grid. block and casing (and their hole variants) draw the interior
 * first, then beams and corners in one batch, then an outline, plus a bevel for block, inside
 * drawManaged.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Create's block-casing textures and GUI helpers that draw framed boxes from them. */
public final class CasingRenderer {

    /**
     * All sheets resolve through create(), so each path is looked up in the "create" namespace.
     */
    public static final ResourceLocation ANDESITE = create("textures/block/andesite_casing.png");
    public static final ResourceLocation ANDESITE_CT = create("textures/block/andesite_casing_connected.png");
    public static final ResourceLocation BRASS = create("textures/block/brass_casing.png");
    public static final ResourceLocation BRASS_CT = create("textures/block/brass_casing_connected.png");
    public static final ResourceLocation ANTENNA_ON = create("textures/block/redstone_antenna_powered.png");
    public static final ResourceLocation ANTENNA_OFF = create("textures/block/redstone_antenna.png");
    public static final ResourceLocation BRASS_BLOCK = create("textures/block/brass_block.png");
    public static final ResourceLocation LINK_DETAILS = create("textures/block/link_details.png");
    public static final ResourceLocation ROSE_LAMP = create("textures/block/rose_quartz_lamp_powered.png");
    public static final ResourceLocation PIPES = create("textures/block/pipes.png");
    public static final ResourceLocation RAILWAY_CT = create("textures/block/railway_casing_connected.png");

    /**
     * texturesPresent checks exactly these sheets.
     */
    public static final ResourceLocation ALL[] = {ANDESITE, ANDESITE_CT, BRASS, BRASS_CT,
            ANTENNA_ON, ANTENNA_OFF, BRASS_BLOCK, LINK_DETAILS, ROSE_LAMP, PIPES};
    
    /** Texture position of the plain inner tile on a connected casing sheet. */
    public static final int CT_INNER_U = 96, CT_INNER_V = 96;

    private CasingRenderer() {}

    /**
     * Builds the location in the "create" namespace, so the paths above must not carry a namespace
     * prefix.
     */
    private static ResourceLocation create(String path) {
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }

    /** Whether every sheet in {@link #ALL} can be found by the resource manager. */
    public static boolean texturesPresent() {
        // Nothing is cached, so every call asks the current resource manager again.
        var resources = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        for (ResourceLocation sheet : ALL)
            if (resources.getResource(sheet).isEmpty()) return false;
        return true;
    }

    /**
     * Quads that all use one sheet, collected and then uploaded in a single draw.
     * The pose is read once when the batch is created.
     */
    static final class Batch {
        /**
         * Later pushes or translations on the GuiGraphics pose stack do not affect quads added to
         * this batch.
         */
        private final Matrix4f pose;
        private final float texW, texH;
        /**
         * Stays null until the first non-empty quad and is reset to null by draw, so an unused
         * batch never starts a buffer.
         */
        private BufferBuilder b;

        Batch(GuiGraphics g, float texW, float texH) {
            this.pose = g.pose().last().pose();
            this.texW = texW;
            this.texH = texH;
        }

        /** Blits a {@code w} * {@code h} window of the texture at its own size. */
        void add(int x, int y, int u, int v, int w, int h) {
            add(x, y, w, h, u, v, w, h);
        }

        /** Blits a {@code uw} * {@code vh} window of the texture onto a {@code w} * {@code h} quad. */
        void add(int x, int y, int w, int h, int u, int v, int uw, int vh) {
            // Zero or negative sizes add nothing, which lets callers pass leftover widths without
            // checking them first.
            if (w <= 0 || h <= 0) return;
            if (b == null) b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // Pixel coordinates become 0..1 UVs, e.g. u=4, uw=8 on a 16 px sheet give u0=0.25 and
            // u1=0.75.
            float u0 = u / texW, u1 = (u + uw) / texW;
            float v0 = v / texH, v1 = (v + vh) / texH;
            // Vertices go top-left, bottom-left, bottom-right, top-right, one quad per call in
            // QUADS mode.
            b.addVertex(pose, x, y, 0f).setUv(u0, v0);
            b.addVertex(pose, x, y + h, 0f).setUv(u0, v1);
            b.addVertex(pose, x + w, y + h, 0f).setUv(u1, v1);
            b.addVertex(pose, x + w, y, 0f).setUv(u1, v0);
        }

        /** Tiles a {@code w} * {@code h} area starting at {@code x,y} with the {@code tw} * {@code th} tile at {@code u,v} (texture px). */
        void tiled(int x, int y, int w, int h, int u, int v, int tw, int th) {
            // The last column and row are cut short instead of scaled, e.g. w=20, tw=8 gives
            // widths 8, 8, 4, and the 4 px piece shows only the first 4 texture columns of the
            // tile.
            for (int yy = 0; yy < h; yy += th)
                for (int xx = 0; xx < w; xx += tw)
                    add(x + xx, y + yy, u, v, Math.min(tw, w - xx), Math.min(th, h - yy));
        }

        /** Draws the collected quads with the given sheet; does nothing if none were added. */
        void draw(ResourceLocation sheet) {
            // Skips the shader and texture setup when no quad was added.
            if (b == null) return;
            RenderSystem.setShaderTexture(0, sheet);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            // Uploads and draws everything collected. Clearing b afterwards lets the same batch
            // gather a fresh set of quads.
            BufferUploader.drawWithShader(b.buildOrThrow());
            b = null;
        }
    }

    /** Tiles texture (u,v,tw,th) over a w*h area. texW*texH is the size of the sheet. */
    public static void tiled(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
                             int u, int v, int tw, int th, int texW, int texH) {
        // One batch per call, so the whole area costs one draw call.
        Batch b = new Batch(g, texW, texH);
        b.tiled(x, y, w, h, u, v, tw, th);
        b.draw(tex);
    }

    /**
     * Tiles like {@link #tiled}, but only draws what falls inside a clip window.
     * Tiles are positioned on a global grid (origin + k*tile), so repeated calls
     * with different clip windows line up seamlessly and never restart texture.
     * Note: texture tiling stays the same; quad size may shrink at clip edges.
     * param (originX, originY): grid/tiling origin (e.g. the casing face's x,y).
     * param (cx, cy, cw, ch):   clipping window, in screen px.
     * param (u,v,tw,th):        texture region used as the repeat tile.
     * param (texW, texH):       full sheet size.
     */
    public static void tiledClipped(GuiGraphics g, ResourceLocation tex, int originX, int originY,
                                    int cx, int cy, int cw, int ch, int u, int v, int tw, int th,
                                    int texW, int texH) {
        // An empty clip window draws nothing. Inner strips with negative sizes also end here.
        if (cw <= 0 || ch <= 0) return;
        Batch b = new Batch(g, texW, texH);
        // first grid position (in screen px) whose tile reaches into the clip window
        int startX = originX + Math.floorDiv(cx - originX, tw) * tw;
        int startY = originY + Math.floorDiv(cy - originY, th) * th;
        // Steps whole tiles from the grid start until the window's right or bottom edge is passed.
        for (int ty = startY; ty < cy + ch; ty += th) {
            for (int tx = startX; tx < cx + cw; tx += tw) {
                // tile clipped by cx,cy,cx+cw,cy+ch: [x0,x1]
                int x0 = Math.max(tx, cx);
                int y0 = Math.max(ty, cy);
                int x1 = Math.min(tx + tw, cx + cw);
                int y1 = Math.min(ty + th, cy + ch);
                // Skips tiles that lie fully outside the window, such as a first tile that only
                // touches its edge.
                if (x1 <= x0 || y1 <= y0) continue;
                // internal offset keeps the texture unscaled; size shrinks if clipped
                b.add(x0, y0, u + (x0 - tx), v + (y0 - ty), x1 - x0, y1 - y0);
            }
        }
        b.draw(tex);
    }

    /** Fills interior(ix,iy,iw,ih) around the hole rect (hx,hy,hw,hh), or all of it when there is no hole. */
    private static void interior(GuiGraphics g, ResourceLocation tex, int ix, int iy, int iw, int ih,
                                 int hx, int hy, int hw, int hh, int u, int v, int tw, int th,
                                 int texW, int texH) {
        // A hole with no width or height counts as no hole, which is how block and casing call it
        // with zeros.
        if (hw <= 0 || hh <= 0) {
            tiledClipped(g, tex, ix, iy, ix, iy, iw, ih, u, v, tw, th, texW, texH);
            return;
        }
        // Top and bottom strips span the full width; left and right cover only the hole's rows.
        // All four pass ix,iy as the grid origin, so the texture continues across strips. For
        // example, ix=8, iw=100, hx=30, hw=20 gives a left strip 22 wide and a right strip from
        // 50, 58 wide.
        tiledClipped(g, tex, ix, iy, ix, iy,          iw,        hy - iy, u, v, tw, th, texW, texH); // top
        tiledClipped(g, tex, ix, iy, ix, hy + hh,     iw,        iy + ih - (hy + hh), u, v, tw, th, texW, texH); // bottom
        tiledClipped(g, tex, ix, iy, ix,        hy,   hx - ix,   hh, u, v, tw, th, texW, texH); // left
        tiledClipped(g, tex, ix, iy, hx + hw,   hy,   ix + iw - (hx + hw), hh, u, v, tw, th, texW, texH); // right
    }

    /** Framed box drawn from one 16x16 sheet: 4px edges and corners, tiled centre. */
    public static void block(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h) {
        blockWithHole(g, tex, x, y, w, h, 0, 0, 0, 0);
    }

    /**
     * The hole is given in screen pixels, like x and y. Only the interior is cut around it; the
     * frame is always drawn whole.
     */
    public static void blockWithHole(GuiGraphics g, ResourceLocation tex,
            int x, int y, int w, int h, int hx, int hy, int hw, int hh) {
        // interior: the sheet's central 8x8 cell, tiled
        interior(g, tex, x + 4, y + 4, w - 8, h - 8, hx, hy, hw, hh, 4, 4, 8, 8, 16, 16);
        // one batch for the frame: four rectangular beams plus the four corners,
        // all one sheet.
        Batch b = new Batch(g, 16f, 16f);
        // Beams take the 8x4 or 4x8 strips between the sheet's 4 px corners. The top beam, for
        // example, reads columns 4..11 of rows 0..3.
        b.tiled(x + 4, y, w - 8, 4, 4, 0, 8, 4);     // top beam
        b.tiled(x + 4, y + h - 4, w - 8, 4, 4, 12, 8, 4);  // bottom beam
        b.tiled(x, y + 4, 4, h - 8, 0, 4, 4, 8);     // left beam
        b.tiled(x + w - 4, y + 4, 4, h - 8, 12, 4, 4, 8);  // right beam
        // The corners come from the sheet's four 4x4 corner cells at offsets 0 and 12.
        b.add(x, y, 0, 0, 4, 4);                   // TL corner
        b.add(x + w - 4, y, 12, 0, 4, 4);                // TR
        b.add(x, y + h - 4, 0, 12, 4, 4);                // BL
        b.add(x + w - 4, y + h - 4, 12, 12, 4, 4);             // BR
        b.draw(tex);

        // The bevel and outline go through drawManaged, after the textured quads have already been
        // drawn.
        g.drawManaged(() -> {
            // translucent bevel: light top/left, dark bottom/right
            var TL = 0x99FFF4C4;
            var BR = 0x80402410;
            // The four 1 px fills do not overlap: top and left stop one pixel short where right
            // and bottom begin. No translucent pixel is blended twice.
            g.fill(x,            y,             x + w - 1,     y + 1,         TL); // top
            g.fill(x,            y + 1,         x + 1,         y + h - 1,     TL); // left
            g.fill(x + 1,        y + h - 1,     x + w,         y + h,         BR); // bottom
            g.fill(x + w - 1,    y,             x + w,         y + h - 1,     BR); // right
            // The outline lies one pixel outside the box on every side.
            g.renderOutline(x - 1, y - 1, w + 2, h + 2, 0xFF2B1C10);
        });
    }

    /** Framed casing: 8px edges and corners from the 16x16 base sheet, interior from the connected sheet's inner tile. */
    public static void casing(GuiGraphics g, ResourceLocation base, ResourceLocation connected,
                              int x, int y, int w, int h) {
        casingWithHole(g, base, connected, x, y, w, h, 0, 0, 0, 0);
    }

    public static void casingWithHole(GuiGraphics g, ResourceLocation base, ResourceLocation connected,
            int x, int y, int w, int h, int hx, int hy, int hw, int hh) {
        // The frame here is 8 px wide, so the interior is inset by 8 and shrinks by 16.
        int ix = x + 8, iy = y + 8, iw = w - 16, ih = h - 16;
        // The interior reads the 16x16 tile at 96,96 of the 128x128 connected sheet, the same
        // values as CT_INNER_U and CT_INNER_V.
        interior(g, connected, ix, iy, iw, ih, hx, hy, hw, hh, 96, 96, 16, 16, 128, 128);
        // one batch for the frame: four beams plus the four corners, one sheet.
        Batch b = new Batch(g, 16f, 16f);
        // Each beam repeats an 8x8 tile taken from the middle of the base sheet's edge, e.g. top
        // from u=4, v=0. Corners use the sheet's four 8x8 quadrants.
        b.tiled(x + 8, y, w - 16, 8, 4, 0, 8, 8);      // top
        b.tiled(x + 8, y + h - 8, w - 16, 8, 4, 8, 8, 8);   // bottom
        b.tiled(x, y + 8, 8, h - 16, 0, 4, 8, 8);      // left
        b.tiled(x + w - 8, y + 8, 8, h - 16, 8, 4, 8, 8);   // right
        b.add(x, y, 0, 0, 8, 8);                     // TL
        b.add(x + w - 8, y, 8, 0, 8, 8);                  // TR
        b.add(x, y + h - 8, 0, 8, 8, 8);                 // BL
        b.add(x + w - 8, y + h - 8, 8, 8, 8, 8);           // BR
        b.draw(base);
        
        g.drawManaged(() -> {
            // Unlike block, casing gets only the dark outline, with no bevel.
            g.renderOutline(x - 1, y - 1, w + 2, h + 2, 0xFF2B1C10);
        });
    }
}
