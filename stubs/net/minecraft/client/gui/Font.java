/*
 * Stand-in for Minecraft's Font: fixed metrics, every glyph 6 px wide (spacing included) and lines
 * 9 px high. Printable ASCII, common symbols (× · … → ▸ ▶ ♪ ★ ...) and accented Latin letters
 * (base letter plus accent mark) come from a built-in 5x8 bitmap font in the spirit of Minecraft's;
 * other characters are drawn with the JDK's monospaced AWT font, unsmoothed, at the pixel size they
 * take on screen. GuiGraphics paints the masks. Section-sign formatting codes take no width.
 */
package net.minecraft.client.gui;


import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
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
    /** Rows of a glyph's mask: it covers the 6 px advance from 2 px above the text to 8 px below its top. */
    static final int CELL_ROWS = 10;

    /**
     * The bitmap font, 8 rows of 5 columns per glyph, each row one base-32 digit (16 = leftmost
     * column); rows 0-6 stand on the baseline, row 7 is the descender. Printable ASCII in order.
     */
    private static final String ASCII = ""
            + "00000000 44444040 aa000000 aavavaa0 4fke5u40 pq248bj0 cik8lid0 44000000 24888420 84222480 "
            + "04lel400 044v4400 00000448 000v0000 00000440 122488g0 ehjlphe0 4c4444v0 eh168hv0 eh161he0 "
            + "359hv110 vgu11he0 68guhhe0 vh124440 ehhehhe0 ehhf12c0 04400440 04400448 12484210 00v0v000 "
            + "g84248g0 eh124040 ehnlngf0 ehhvhhh0 uhhuhhu0 ehggghe0 uhhhhhu0 vgguggv0 vgguggg0 fggjhhe0 "
            + "hhhvhhh0 e44444e0 11111he0 hikokih0 ggggggv0 hrlhhhh0 hpljhhh0 ehhhhhe0 uhhuggg0 ehhhlid0 "
            + "uhhukih0 fgge11u0 v4444440 hhhhhhe0 hhhhha40 hhhhlrh0 hha4ahh0 hha44440 v1248gv0 e88888e0 "
            + "g8842210 e22222e0 4ah00000 0000000v 84000000 00e1fhf0 ggmphhu0 00ehghe0 11djhhf0 00ehvgf0 "
            + "68u88880 00fhhf1u ggmphhh0 40c444e0 206222ic ggikoki0 c44444e0 00qllhh0 00mphhh0 00ehhhe0 "
            + "00mphugg 00djhf11 00mpggg0 00fge1u0 88u88960 00hhhhf0 00hhha40 00hhlla0 00ha4ah0 00hhhf1u "
            + "00v248v0 344o4430 44444444 o44344o0 00dm0000";
    /** Symbols of the bitmap font: the character, then its 8 rows. */
    private static final String SYMBOLS = "\u00d70ha4ah00 \u00b700040000 \u202200eee000 \u2026000000l0 "
            + "\u2013000v0000 \u2014000v0000 \u2212000v0000 \u00b104v40v00 \u00b0cic00000 \u00ab05aka500 "
            + "\u00bb0ka5ak00 \u2192042v2400 \u2190048v8400 \u21914el44440 \u21934444le40 \u25b808cec800 "
            + "\u25c2026e6200 \u25b6gosusog0 \u25c0137f7310 \u266a6544cs80 \u260544veerh0 \u260644raarh0 "
            + "\u2714013ms800 \u2713012k8000";
    /** Accent marks: the combining character, then its 2 rows (over a lowercase letter or above a capital). */
    private static final String MARKS = "\u030124 \u030084 \u03024a \u03080a \u03039m";

    private final Map<Integer, boolean[][]> glyphs = new HashMap<>();
    private final Map<Long, boolean[][]> drawn = new HashMap<>();

    public int width(String text) {
        if (text == null) return 0;
        String v = visible(text);
        return v.codePointCount(0, v.length()) * GLYPH_WIDTH;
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

    /**
     * The mask of one character over its cell (the 6 px advance by CELL_ROWS px, from 2 px above
     * the text's top): the bitmap glyph, or the AWT glyph drawn at pixelWidth x pixelHeight, the
     * size the cell takes in the image.
     */
    synchronized boolean[][] glyph(int codePoint, int pixelWidth, int pixelHeight) {
        boolean[][] mask = glyphs.computeIfAbsent(codePoint, Font::bitmap);
        if (mask != null) return mask;
        int pw = Math.max(GLYPH_WIDTH, pixelWidth), ph = Math.max(CELL_ROWS, pixelHeight);
        return drawn.computeIfAbsent((long) codePoint << 32 | pw << 16 | ph, k -> awt(codePoint, pw, ph));
    }

    /** The bitmap glyph (6 columns by CELL_ROWS rows), or null when the bitmap font lacks it. */
    private static boolean[][] bitmap(int cp) {
        if (Character.isISOControl(cp)) return rows("00000000");
        if (cp >= 32 && cp < 127) return rows(ASCII.substring((cp - 32) * 9, (cp - 32) * 9 + 8));
        int at = SYMBOLS.indexOf(cp);
        if (at >= 0) return rows(SYMBOLS.substring(at + 1, at + 9));
        String d = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD);
        if (d.length() != 2 || d.charAt(0) >= 127 || !Character.isLetter(d.charAt(0))) return null;
        boolean[][] mask = bitmap(d.charAt(0));
        char base = d.charAt(0), accent = d.charAt(1);
        boolean lower = Character.isLowerCase(base);
        if (accent == '\u0327') {
            mask[9][2] = mask[9][3] = true;
            return mask;
        }
        int m = MARKS.indexOf(accent);
        if (m < 0) return null;
        int top = lower ? 2 : 0;
        if (base == 'i' || base == 'j') Arrays.fill(mask[2], false);
        for (int r = 0; r < 2; r++) fill(mask[top + r], Integer.parseInt(MARKS.substring(m + 1 + r, m + 2 + r), 32));
        return mask;
    }

    private static boolean[][] rows(String code) {
        boolean[][] mask = new boolean[CELL_ROWS][GLYPH_WIDTH];
        for (int r = 0; r < 8; r++) fill(mask[r + 2], Integer.parseInt(code.substring(r, r + 1), 32));
        return mask;
    }

    private static void fill(boolean[] row, int bits) {
        for (int c = 0; c < 5; c++) row[c] |= (bits >> (4 - c) & 1) != 0;
    }

    /** A character of the AWT monospaced font, centred on its cell; a box when the font has none. */
    private static boolean[][] awt(int cp, int pw, int ph) {
        boolean[][] mask = new boolean[ph][pw];
        java.awt.Font font = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(ph * 0.9f);
        float unit = ph / (float) CELL_ROWS;
        if (!font.canDisplay(cp)) {
            int x0 = Math.round(unit * 0.5f), x1 = Math.round(unit * 4.5f), y0 = Math.round(unit * 2), y1 = Math.round(unit * 9);
            for (int y = y0; y < y1; y++) mask[y][x0] = mask[y][x1 - 1] = true;
            Arrays.fill(mask[y0], x0, x1, true);
            Arrays.fill(mask[y1 - 1], x0, x1, true);
            return mask;
        }
        BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        String s = new String(Character.toChars(cp));
        g.drawString(s, (pw - g.getFontMetrics().stringWidth(s) - unit) / 2f, unit * 9);
        g.dispose();
        for (int y = 0; y < ph; y++)
            for (int x = 0; x < pw; x++) mask[y][x] = (img.getRGB(x, y) >>> 24) > 127;
        return mask;
    }

    /** How in-world text is layered. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

}
