/*
 * Stand-in for Minecraft's Component: chat text, either literal or a translation key with
 * arguments (resolved through Language when read), with a style and appended siblings.
 */
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface Component extends FormattedText {

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without siblings (translations resolved). */
    String getContentsString();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = consumer.accept(style, getContentsString());
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
