/*
 * Stand-in for NeoForge's RenderHighlightEvent: posted before the outline of the aimed block is
 * drawn; cancelling hides it. The host draws no world view, so it does not post it.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderHighlightEvent extends Event implements ICancellableEvent {

    public static class Block extends RenderHighlightEvent {
    }
}
