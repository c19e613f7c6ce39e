/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.network.codec;

public interface StreamCodec {
}
