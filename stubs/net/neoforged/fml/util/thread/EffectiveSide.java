/*
 * Stand-in for FML's EffectiveSide: which logical side the current work belongs to. Server and
 * client work share the host's main thread, so the host calls set() before each; a thread whose
 * side was never set counts as the client's.
 */
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;

public final class EffectiveSide {

    private static final ThreadLocal<LogicalSide> SIDE = ThreadLocal.withInitial(() -> LogicalSide.CLIENT);

    private EffectiveSide() {
    }

    public static LogicalSide get() {
        return SIDE.get();
    }

    public static void set(LogicalSide side) {
        SIDE.set(side);
    }
}
