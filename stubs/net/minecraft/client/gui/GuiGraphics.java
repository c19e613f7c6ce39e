/*
 * Stand-in for Minecraft's GuiGraphics: draws into a java.awt.image.BufferedImage (ARGB) instead of
 * the GPU. Coordinates are GUI units; the pose stack moves and scales them, then the window's GUI
 * scale turns them into image pixels. Fills and text blend by alpha and are tinted by setColor;
 * text is painted from the Font's glyph masks stretched over the pixels each glyph covers;
 * textures come from the TextureManager (registered DynamicTextures or classpath resources
 * assets/<ns>/<path>), a missing one draws nothing; the scissor (in GUI units, not posed) clips everything. Shapes are drawn
 * as the axis-aligned box of their transformed corners (rotations are not drawn).
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** The graphics of the frame being drawn, for code that draws through the buffer uploader. */
    public static GuiGraphics current;

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final int[] pixels;
    private final int width;
    private final int height;
    private final float guiScale;
    private final PoseStack pose = new PoseStack();
    /** Clip rectangles in image pixels: x0, y0, x1, y1 (exclusive). */
    private final Deque<int[]> scissor = new ArrayDeque<>();
    private float red = 1, green = 1, blue = 1, alpha = 1;

    /** A frame drawn into the given ARGB image, at the window's GUI scale. */
    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) throw new IllegalArgumentException("image must be TYPE_INT_ARGB");
        this.minecraft = minecraft;
        this.image = image;
        this.pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.guiScale = (float) minecraft.getWindow().getGuiScale();
        current = this;
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int guiHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
    }

    public void drawManaged(Runnable drawing) {
        drawing.run();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    // ------------------------------------------------------------------ fills

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float[] r = box(x1, y1, x2, y2);
        fillPixels(r[0], r[1], r[2], r[3], color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        float[] r = box(x1, y1, x2, y2);
        int top = Math.round(r[1]), bottom = Math.round(r[3]);
        for (int py = top; py < bottom; py++) {
            float t = (py + 0.5f - r[1]) / (r[3] - r[1]);
            fillPixels(r[0], py, r[2], py + 1, lerp(t, colorFrom, colorTo));
        }
    }

    public void renderOutline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // ------------------------------------------------------------------ text

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        color = opaque(color);
        if (shadow) drawText(font, text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | (color & 0xFF000000));
        drawText(font, text, x, y, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.plain(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    private static int opaque(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private void drawText(Font font, String text, int x, int y, int color) {
        String shown = Font.visible(text);
        float[] cell = box(0, 0, Font.GLYPH_WIDTH, Font.CELL_ROWS);
        int pw = Math.round(cell[2] - cell[0]), ph = Math.round(cell[3] - cell[1]);
        int gx = x;
        for (int i = 0; i < shown.length(); ) {
            int cp = shown.codePointAt(i);
            i += Character.charCount(cp);
            if (cp != ' ') paintMask(font.glyph(cp, pw, ph), box(gx, y - 2, gx + Font.GLYPH_WIDTH, y + Font.CELL_ROWS - 2), color);
            gx += Font.GLYPH_WIDTH;
        }
    }

    /**
     * A glyph mask stretched over a box of image pixels: each pixel takes the mask cell under its
     * centre (crisp at any size of at least one pixel per cell); smaller, it takes the share of
     * 4x4 samples that fall on the mask as alpha, so shrunk text stays readable.
     */
    private void paintMask(boolean[][] mask, float[] r, int color) {
        int[] c = clip(r[0], r[1], r[2], r[3]);
        if (c == null) return;
        int rows = mask.length, cols = mask[0].length;
        float cw = (r[2] - r[0]) / cols, ch = (r[3] - r[1]) / rows;
        int n = cw >= 0.99f && ch >= 0.99f ? 1 : 4;
        for (int py = c[1]; py < c[3]; py++)
            for (int px = c[0]; px < c[2]; px++) {
                int hits = 0;
                for (int sy = 0; sy < n; sy++)
                    for (int sx = 0; sx < n; sx++) {
                        int mx = (int) Math.floor((px + (sx + 0.5f) / n - r[0]) / cw), my = (int) Math.floor((py + (sy + 0.5f) / n - r[1]) / ch);
                        if (mx >= 0 && mx < cols && my >= 0 && my < rows && mask[my][mx]) hits++;
                    }
                if (hits == 0) continue;
                int a = Math.round((color >>> 24) * hits / (float) (n * n));
                blend(py * width + px, a << 24 | color & 0xFFFFFF);
            }
    }

    // ------------------------------------------------------------------ textures

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(texture, x, y, w, h, u, v, w, h, texW, texH);
    }

    /** The uw by vh region at (u, v) of a texW by texH texture, stretched over w by h. */
    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        Vector3f a = point(x, y), b = point(x + w, y + h);
        quadInScreenSpace(texture, a.x, a.y, b.x, b.y, u / texW, v / texH, (u + uw) / texW, (v + vh) / texH);
    }

    public void blit(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) {
        Vector3f a = point(x, y), b = point(x + w, y + h);
        quadInScreenSpace(sprite.atlasLocation(), a.x, a.y, b.x, b.y, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
    }

    /**
     * A textured quad whose corners are already in GUI space (after the pose), with UVs from 0 to
     * 1; corners given right-to-left or bottom-to-top draw the texture mirrored.
     */
    public void quadInScreenSpace(ResourceLocation texture, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1) {
        NativeImage tex = minecraft.getTextureManager().pixels(texture);
        if (tex == null) return;
        float px0 = x0 * guiScale, py0 = y0 * guiScale, px1 = x1 * guiScale, py1 = y1 * guiScale;
        int[] c = clip(Math.min(px0, px1), Math.min(py0, py1), Math.max(px0, px1), Math.max(py0, py1));
        if (c == null) return;
        int tw = tex.getWidth(), th = tex.getHeight();
        for (int py = c[1]; py < c[3]; py++) {
            float fy = (py + 0.5f - py0) / (py1 - py0);
            int ty = Math.floorMod((int) Math.floor((v0 + fy * (v1 - v0)) * th), th);
            for (int px = c[0]; px < c[2]; px++) {
                float fx = (px + 0.5f - px0) / (px1 - px0);
                int tx = Math.floorMod((int) Math.floor((u0 + fx * (u1 - u0)) * tw), tw);
                blend(py * width + px, tex.getArgb(tx, ty));
            }
        }
    }

    // ------------------------------------------------------------------ items

    /** An item as a 12x12 square in a colour taken from its id, inside its 16x16 slot. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        int hash = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())).hashCode();
        int tint = net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item.tint(stack, 0);
        int color = 0xFF000000 | (tint != -1 ? tint : (hash & 0x7F7F7F) + 0x404040);
        fill(x + 2, y + 2, x + 14, y + 14, color);
        renderOutline(x + 2, y + 2, 12, 12, (color & 0xFEFEFE) >> 1 | 0xFF000000);
    }

    // ------------------------------------------------------------------ scissor

    /** The scissor is in GUI coordinates of the screen, not moved by the pose (callers convert). */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] next = {Math.round(x1 * guiScale), Math.round(y1 * guiScale), Math.round(x2 * guiScale), Math.round(y2 * guiScale)};
        int[] top = scissor.peek();
        if (top != null) {
            next = new int[] {Math.max(next[0], top[0]), Math.max(next[1], top[1]),
                    Math.min(next[2], top[2]), Math.min(next[3], top[3])};
        }
        scissor.push(next);
    }

    public void disableScissor() {
        if (scissor.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissor.pop();
    }

    // ------------------------------------------------------------------ raster

    private Vector3f point(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0, new Vector3f());
    }

    /** The rectangle's transformed box in image pixels: min x, min y, max x, max y. */
    private float[] box(float x1, float y1, float x2, float y2) {
        Vector3f a = point(x1, y1), b = point(x2, y2);
        return new float[] {Math.min(a.x, b.x) * guiScale, Math.min(a.y, b.y) * guiScale,
                Math.max(a.x, b.x) * guiScale, Math.max(a.y, b.y) * guiScale};
    }

    /** Pixel bounds inside the image and the scissor, or null when nothing is left. */
    private int[] clip(float x0, float y0, float x1, float y1) {
        int ix0 = Math.max(0, Math.round(x0)), iy0 = Math.max(0, Math.round(y0));
        int ix1 = Math.min(width, Math.round(x1)), iy1 = Math.min(height, Math.round(y1));
        int[] s = scissor.peek();
        if (s != null) {
            ix0 = Math.max(ix0, s[0]);
            iy0 = Math.max(iy0, s[1]);
            ix1 = Math.min(ix1, s[2]);
            iy1 = Math.min(iy1, s[3]);
        }
        return ix0 < ix1 && iy0 < iy1 ? new int[] {ix0, iy0, ix1, iy1} : null;
    }

    private void fillPixels(float x0, float y0, float x1, float y1, int color) {
        int[] c = clip(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        if (c == null) return;
        for (int py = c[1]; py < c[3]; py++)
            for (int px = c[0]; px < c[2]; px++) blend(py * width + px, color);
    }

    /** Source-over blending of an ARGB colour, tinted by setColor. */
    private void blend(int index, int argb) {
        float sa = (argb >>> 24) / 255f * alpha;
        if (sa <= 0) return;
        float sr = (argb >> 16 & 0xFF) * red, sg = (argb >> 8 & 0xFF) * green, sb = (argb & 0xFF) * blue;
        int dst = pixels[index];
        float da = (dst >>> 24) / 255f;
        float oa = sa + da * (1 - sa);
        int r = Math.round(sr * sa + (dst >> 16 & 0xFF) * (1 - sa));
        int g = Math.round(sg * sa + (dst >> 8 & 0xFF) * (1 - sa));
        int b = Math.round(sb * sa + (dst & 0xFF) * (1 - sa));
        pixels[index] = Math.round(Math.min(1, oa) * 255) << 24 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    private static int lerp(float t, int from, int to) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF, b = to >>> shift & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }
}
