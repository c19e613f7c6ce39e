/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.network.chat;

public interface Component {
}
