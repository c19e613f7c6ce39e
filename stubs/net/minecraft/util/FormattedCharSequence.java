/* Stand-in for Minecraft's FormattedCharSequence: a line of styled code points, fed to a sink. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds every code point to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(index++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
