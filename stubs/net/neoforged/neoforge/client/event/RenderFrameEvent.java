/* Stand-in for NeoForge's RenderFrameEvent: posted by the host at the start and the end of each frame. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {

    public static class Pre extends RenderFrameEvent {
    }

    public static class Post extends RenderFrameEvent {
    }
}
