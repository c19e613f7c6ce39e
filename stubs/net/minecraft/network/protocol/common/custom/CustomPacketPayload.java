/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
