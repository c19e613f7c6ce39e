/*
 * Keeps a tablet's key bindings as a read-only, insertion-ordered map. Changes go through with(),
 * which builds a new instance instead of mutating this one. MAX_KEYS is enforced by with() and by
 * the network codec's entry limit; the save Codec has no limit, and with() never calls isValidKey.
 */
package fr.syvalio.data;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Immutable map of {@code key -> Binding} carried by a Link Tablet via {@link fr.syvalio.registry.ModComponents#BINDINGS}.
 * Keys are single uppercase letters or digits (e.g. {@code "A"}) and the reserved {@code "SPACE"}.
 */
public record TabletBindings(Map<String, Binding> keys) {

    public static final int MAX_KEYS = 40;

    public static final TabletBindings EMPTY = new TabletBindings(Map.of());

    public static final Codec<TabletBindings> CODEC = Codec.<String, Binding>unboundedMap(Codec.STRING, Binding.CODEC)
            .xmap(TabletBindings::new, TabletBindings::keys);

    /**
     * Network decoding accepts at most MAX_KEYS entries and keeps them in the order they were
     * sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletBindings> STREAM_CODEC = ByteBufCodecs.<RegistryFriendlyByteBuf, String, Binding, Map<String, Binding>>map(
                    LinkedHashMap::new, ByteBufCodecs.STRING_UTF8.cast(), Binding.STREAM_CODEC, MAX_KEYS)
            .map(TabletBindings::new, TabletBindings::keys);

    public TabletBindings {
        // Copies the map before wrapping it, so later changes to the caller's map are not seen
        // here, and entry order is kept.
        keys = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    public Binding get(String key) {
        // Returns null when the key is unbound.
        return keys.get(key);
    }

    /** Returns a copy with {@code key} bound to {@code binding}; an empty binding removes the key. */
    public TabletBindings with(String key, Binding binding) {
        var copy = new LinkedHashMap<>(keys);
        if (binding == null || binding.isEmpty()) {
            copy.remove(key);
        } else if (copy.size() < MAX_KEYS || copy.containsKey(key)) {
            copy.put(key, binding);
        }
        return new TabletBindings(copy);
    }

    /** A single uppercase letter or digit, or the special {@code SPACE} key. */
    public static boolean isValidKey(String key) {
        if (key == null) return false;
        if (key.equals("SPACE")) return true;
        // Character.isUpperCase and isDigit also accept non-ASCII characters such as "É".
        // Lowercase "a" is rejected, and "SPACE" is the only multi-character key.
        return key.length() == 1 && (Character.isUpperCase(key.charAt(0)) || Character.isDigit(key.charAt(0)));
    }
}
