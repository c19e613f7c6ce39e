/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
