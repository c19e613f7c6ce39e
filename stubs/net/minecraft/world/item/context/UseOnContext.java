/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.world.item.context;

public class UseOnContext {
}
