/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
