/*
 * Stand-in for Minecraft's Font: fixed metrics, every glyph 6 px wide (spacing included) and lines
 * 9 px high. Glyph shapes come from the JDK's monospaced AWT font, drawn once per character into a
 * 6x9 mask that GuiGraphics paints. Section-sign formatting codes take no width.
 */
package net.minecraft.client.gui;


import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    private final StringSplitter splitter = new StringSplitter(GLYPH_WIDTH);
    private final Map<Integer, boolean[][]> glyphs = new HashMap<>();
    private java.awt.Font awt;

    public int width(String text) {
        if (text == null) return 0;
        String v = visible(text);
        return v.codePointCount(0, v.length()) * GLYPH_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Cuts the text to the longest start that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        StringBuilder out = new StringBuilder();
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '\u00a7' && i + n < text.length()) {
                out.append(text, i, i + n + 1);
                i += n + 1;
                continue;
            }
            if (w + GLYPH_WIDTH > maxWidth) break;
            w += GLYPH_WIDTH;
            out.appendCodePoint(cp);
            i += n;
        }
        return out.toString();
    }

    /** Word-wraps the text to lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** In-world text: there is no world renderer here, so only the advance is given back. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /** The text without its section-sign formatting codes. */
    static String visible(String text) {
        if (text.indexOf('\u00a7') < 0) return text;
        return text.replaceAll("\u00a7.?", "");
    }

    /** The 9 rows by 6 columns mask of one character. */
    synchronized boolean[][] glyph(int codePoint) {
        return glyphs.computeIfAbsent(codePoint, cp -> {
            if (awt == null) awt = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
            BufferedImage img = new BufferedImage(GLYPH_WIDTH, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(new String(Character.toChars(cp)), 0, 7);
            g.dispose();
            boolean[][] mask = new boolean[lineHeight][GLYPH_WIDTH];
            for (int y = 0; y < lineHeight; y++)
                for (int x = 0; x < GLYPH_WIDTH; x++) mask[y][x] = (img.getRGB(x, y) >>> 24) > 127;
            return mask;
        });
    }

    /** How in-world text is layered. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

}
