/* Stand-in (skeleton): to be written from the mod's callers. */
package net.neoforged.api.distmarker;

public enum Dist {
}
