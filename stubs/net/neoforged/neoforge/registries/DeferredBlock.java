/* Stand-in (skeleton): to be written from the mod's callers. */
package net.neoforged.neoforge.registries;

public class DeferredBlock {
}
