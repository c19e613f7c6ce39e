/* Stand-in (skeleton): to be written from the mod's callers. */
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
