/*
 * Stand-in for Blaze3D's InputConstants: GLFW key codes, key names (key.keyboard.n ...) and the
 * set of keys the host holds down (isKeyDown reads it; there is no real window).
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_N = 78;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F2 = 291;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_E = 69;

    /** GLFW codes of the named keys other than letters and digits (which are their ASCII code). */
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        NAMED.put("space", KEY_SPACE);
        NAMED.put("escape", KEY_ESCAPE);
        NAMED.put("enter", KEY_RETURN);
        NAMED.put("tab", KEY_TAB);
        NAMED.put("backspace", KEY_BACKSPACE);
        NAMED.put("delete", KEY_DELETE);
        NAMED.put("right", KEY_RIGHT);
        NAMED.put("left", KEY_LEFT);
        NAMED.put("down", KEY_DOWN);
        NAMED.put("up", KEY_UP);
        NAMED.put("home", KEY_HOME);
        NAMED.put("end", KEY_END);
        NAMED.put("keypad.enter", KEY_NUMPADENTER);
        NAMED.put("left.shift", KEY_LSHIFT);
        NAMED.put("left.control", KEY_LCONTROL);
        NAMED.put("f2", KEY_F2);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys currently held, by GLFW code; the host's key presses fill it. */
    private static final Set<Integer> HELD = new HashSet<>();

    /**
     * Reads the host's held-key set and ignores the window; Minecraft's isKeyDown asks GLFW
     * whether the key is pressed in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /**
     * Host-only hook with no counterpart in Minecraft's InputConstants.
     */
    public static void setHeld(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The key for a name such as "key.keyboard.n", "n", "escape" or "key.mouse.left". */
    public static Key getKey(String name) {
        // Lower-cases the name and also takes bare names such as "n", "escape" or "f5";
        // Minecraft's getKey only knows full names like "key.keyboard.n" or a type prefix followed
        // by a number, and throws for anything else.
        String n = name.toLowerCase();
        if (n.startsWith("key.mouse.")) {
            String b = n.substring(10);
            int code = b.equals("left") ? 0 : b.equals("right") ? 1 : b.equals("middle") ? 2 : Integer.parseInt(b) - 1;
            return Type.MOUSE.getOrCreate(code);
        }
        if (n.startsWith("key.keyboard.")) n = n.substring(13);
        if (n.equals("unknown")) return UNKNOWN;
        if (n.length() == 1 && (Character.isLetterOrDigit(n.charAt(0)))) return Type.KEYSYM.getOrCreate(Character.toUpperCase(n.charAt(0)));
        if (n.matches("f\\d+")) return Type.KEYSYM.getOrCreate(289 + Integer.parseInt(n.substring(1)));
        Integer code = NAMED.get(n);
        if (code == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return Type.KEYSYM.getOrCreate(code);
    }

    /** Keyboard key by code, keyboard key by scancode, or mouse button. */
    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                String name = nameOf(value);
                key = keys.computeIfAbsent(value, v -> new Key(name, this, v));
            }
            return key;
        }

        private String nameOf(int v) {
            if (v == -1) return "key.keyboard.unknown";
            if (this == MOUSE) return prefix + "." + (v == 0 ? "left" : v == 1 ? "right" : v == 2 ? "middle" : String.valueOf(v + 1));
            if (this == KEYSYM) {
                if ((v >= 48 && v <= 57) || (v >= 65 && v <= 90)) return prefix + "." + Character.toLowerCase((char) v);
                if (v >= 290 && v <= 314) return prefix + ".f" + (v - 289);
                for (Map.Entry<String, Integer> e : NAMED.entrySet()) if (e.getValue() == v) return prefix + "." + e.getKey();
            }
            return prefix + "." + v;
        }
    }

    /** One key or button. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** "N" for key.keyboard.n, "Left Shift" for key.keyboard.left.shift, unless the lang file names it. */
        public Component getDisplayName() {
            // Keyboard keys never ask GLFW for their name here, unlike Minecraft, which shows the
            // upper-cased glfwGetKeyName result when there is one. With no lang entry this builds
            // a title-cased literal from the name instead of a translatable component, so
            // "key.keyboard.left.shift" shows as "Left Shift".
            if (net.minecraft.client.resources.language.I18n.exists(name)) return Component.translatable(name);
            String tail = name.substring(name.indexOf('.', 4) + 1);
            StringBuilder out = new StringBuilder();
            for (String part : tail.split("\\.")) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return Component.literal(out.toString());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
