/* Stand-in for Minecraft's StringSplitter: word-wraps text by the fixed 6 px glyph width (a word longer than a line is cut). */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int glyphWidth;

    /**
     * Every character counts as glyphWidth here; Minecraft measures each through a width provider.
     */
    public StringSplitter(int glyphWidth) {
        this.glyphWidth = glyphWidth;
    }

    /**
     * Style never changes widths here; in Minecraft bold text measures wider.
     */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text, maxWidth)) out.add(FormattedText.of(line, style));
        return out;
    }

    /** The lines of the text, each at most maxWidth wide; newlines always break. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / glyphWidth);
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
