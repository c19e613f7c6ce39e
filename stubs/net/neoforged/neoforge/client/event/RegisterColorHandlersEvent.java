/* Stand-in (skeleton): to be written from the mod's callers. */
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
