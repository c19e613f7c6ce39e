/*
 * Holds what one tablet key is bound to and normalises it on construction, so every binding,
 * whether built in code or decoded from save data or the network, has count-1 stacks and a
 * non-null label of at most 24 characters. Equality and hashing compare stacks by item and
 * components, so two separately built bindings with matching contents are equal.
 */
package fr.syvalio.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** What a link key is bound to: a primary linked thing, an optional second one, plus a label and mode.
 *  Non-empty stored stacks are count-1 copies; the label is capped at 24 characters. */
public record Binding(ItemStack first, ItemStack second, String label, boolean toggle) {

    /**
     * The label and toggle fields may be absent and decode as "" and false; first and second must
     * be present but may be empty stacks.
     */
    public static final Codec<Binding> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.OPTIONAL_CODEC.fieldOf("first").forGetter(Binding::first),
            ItemStack.OPTIONAL_CODEC.fieldOf("second").forGetter(Binding::second),
            Codec.STRING.optionalFieldOf("label", "").forGetter(Binding::label),
            Codec.BOOL.optionalFieldOf("toggle", false).forGetter(Binding::toggle)
    ).apply(i, Binding::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, Binding> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, Binding::first,
            ItemStack.OPTIONAL_STREAM_CODEC, Binding::second,
            ByteBufCodecs.STRING_UTF8.cast(), Binding::label,
            ByteBufCodecs.BOOL.cast(), Binding::toggle,
            Binding::new);

    public Binding {
        // A stack of 16 becomes a new stack of count 1, and an empty stack stays at count 0. A
        // null first or second throws here.
        first = first.copyWithCount(first.isEmpty() ? 0 : 1);
        second = second.copyWithCount(second.isEmpty() ? 0 : 1);
        // A 30-character label keeps only its first 24 characters.
        label = label == null ? "" : label.length() > 24 ? label.substring(0, 24) : label;
    }

    /**
     * The label and toggle are ignored here, so TabletBindings.with drops a binding that has a
     * label but no stacks.
     */
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    /** Stacks are compared by item and components, ignoring their counts. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Binding b)) return false;
        return toggle == b.toggle
                && label.equals(b.label)
                && ItemStack.isSameItemSameComponents(first, b.first)
                && ItemStack.isSameItemSameComponents(second, b.second);
    }

    @Override
    public int hashCode() {
        // Uses the same item-and-components hashing as equals, so bindings that are equal also
        // hash alike.
        return Objects.hash(ItemStack.hashItemAndComponents(first), ItemStack.hashItemAndComponents(second), label, toggle);
    }
}
