/* Stand-in for catnip's Glob: turns a filter with '*' (any run) and '?' (one character) into a regex. */
package net.createmod.catnip.data;

import java.util.regex.Pattern;

public final class Glob {
    private Glob() {}

    /** The regex of the glob; fallback when the glob is null or blank. */
    public static String toRegexPattern(String glob, String fallback) {
        if (glob == null || glob.isBlank()) return fallback;
        StringBuilder out = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c != '*' && c != '?') {
                literal.append(c);
                continue;
            }
            if (literal.length() > 0) out.append(Pattern.quote(literal.toString()));
            literal.setLength(0);
            out.append(c == '*' ? ".*" : ".");
        }
        if (literal.length() > 0) out.append(Pattern.quote(literal.toString()));
        return out.toString();
    }
}
