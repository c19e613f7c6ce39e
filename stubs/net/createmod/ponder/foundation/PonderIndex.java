/* Stand-in (skeleton): to be written from the mod's callers. */
package net.createmod.ponder.foundation;

public class PonderIndex {
}
