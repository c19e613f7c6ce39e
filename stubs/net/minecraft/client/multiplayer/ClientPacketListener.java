/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
