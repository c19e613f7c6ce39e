/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
