/*
 * Turns syvalio translation keys into display strings through Minecraft's I18n. t() prefixes the
 * namespace, n() chooses a .one or .many key by count, and msg() rebuilds keys that arrive as
 * text, including exception messages.
 */
package fr.syvalio.client;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

/** Thin i18n helpers for the syvalio translation keys. */
public final class Tr {
    private Tr() {}

    /** Translates "syvalio." + key with the given arguments. */
    public static String t(String key, Object... args) {
        return I18n.get("syvalio." + key, args);
    }

    /** Plural: key.one when n == 1, else key.many, with n as the first argument. */
    public static String n(String key, int n, Object... args) {
        // The count is placed first: n("x", 3, "a") looks up syvalio.x.many with the arguments
        // [3, "a"].
        Object[] all = new Object[args.length + 1];
        all[0] = n;
        System.arraycopy(args, 0, all, 1, args.length);
        return t(key + (n == 1 ? ".one" : ".many"), all);
    }

    /** Rebuild a message from its wire form: a syvalio.* key followed by |-separated args, themselves nestable. */
    public static String msg(String text) {
        if (text == null) return "";
        // Text that is not a syvalio key is shown unchanged.
        if (!text.startsWith("syvalio.")) return text;
        // The -1 limit keeps trailing empty arguments. Each argument goes through msg again, so an
        // argument that is itself a key is translated.
        String[] parts = text.split("\\|", -1);
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) args[i - 1] = msg(parts[i]);
        // When the key is unknown, the raw wire text is returned instead.
        return I18n.exists(parts[0]) ? I18n.get(parts[0], args) : text;
    }

    /** The same, with the key and its arguments given separately. */
    public static String msg(String key, List<String> args) {
        Object[] a = new Object[args.size()];
        for (int i = 0; i < a.length; i++) a[i] = msg(args.get(i));
        // The same rule as msg(String): arguments are translated one by one, and an unknown key is
        // returned as is.
        return I18n.exists(key) ? I18n.get(key, a) : key;
    }

    /** Renders an exception's message, which may be a translatable key. */
    public static String msg(Throwable e) {
        return msg(e.getMessage());
    }
}
