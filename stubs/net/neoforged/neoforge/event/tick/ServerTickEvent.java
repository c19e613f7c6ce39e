/* Stand-in (skeleton): to be written from the mod's callers. */
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
