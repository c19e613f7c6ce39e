/* Stand-in for Minecraft's GameEvent: something that happens in the world which listeners (mobs) within a radius notice. */
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    private final int notificationRadius;

    public GameEvent(int notificationRadius) {
        this.notificationRadius = notificationRadius;
    }

    /** Who or what caused an event. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) {
            return new Context(source, null);
        }
    }
}
