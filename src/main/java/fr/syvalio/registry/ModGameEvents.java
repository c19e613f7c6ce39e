/*
 * Registers six game events with radii from 8 to 40 blocks and maps any range to the closest of
 * them. RANGES, PATHS and STEPS are parallel arrays, so index i pairs a radius, a registry path
 * and its holder.
 */
package fr.syvalio.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game events registered by the mod, one per hearing range step.
 */
public final class ModGameEvents {

    public static final DeferredRegister<GameEvent> GAME_EVENTS =
            DeferredRegister.create(Registries.GAME_EVENT, "syvalio");

    /** Hearing range of each event, in blocks. */
    public static final double[] RANGES = {8, 12, 16, 24, 28, 40};

    /**
     * PATHS must not be longer than RANGES, or the static block throws while reading RANGES.
     */
    private static final String[] PATHS = {
            "eat", "container_open", "voice", "jukebox_play", "note_block_play", "bell_ring"};

    private static final DeferredHolder<GameEvent, GameEvent>[] STEPS = new DeferredHolder[PATHS.length];

    static {
        for (int i = 0; i < PATHS.length; i++) {
            // The cast truncates any fraction, and the final local gives each supplier its own
            // radius.
            final int radius = (int) RANGES[i];
            STEPS[i] = GAME_EVENTS.register(PATHS[i], () -> new GameEvent(radius));
        }
    }

    private ModGameEvents() {
    }

    /** The step whose range is nearest to the given range; null below 5 blocks. */
    public static Holder<GameEvent> forRange(double blocks) {
        // The test is negated instead of written as a plain less-than, so NaN also returns null.
        if (!(blocks >= 5D)) {
            return null;
        }
        int best = 0;
        for (int i = 1; i < RANGES.length; i++) {
            // The strict less-than keeps the lower step on a tie. For example, 20 picks 16 over
            // 24, and 26 picks 24 over 28.
            if (Math.abs(RANGES[i] - blocks) < Math.abs(RANGES[best] - blocks)) {
                best = i;
            }
        }
        return STEPS[best];
    }
}
