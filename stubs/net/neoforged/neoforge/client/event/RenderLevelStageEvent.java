/* Stand-in for NeoForge's RenderLevelStageEvent: posted once per stage of drawing the world. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {

    public enum Stage {
        AFTER_LEVEL
    }

    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
