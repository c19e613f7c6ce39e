/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.world.phys;

public class Vec3 {
}
