/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.core.component;

public interface DataComponentType {
}
