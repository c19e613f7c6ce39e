/* Stand-in (skeleton): to be written from the mod's callers. */
package net.createmod.ponder.api.registration;

public interface PonderPlugin {
}
