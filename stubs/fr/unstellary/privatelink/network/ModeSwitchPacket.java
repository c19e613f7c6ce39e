/* Stand-in (skeleton): to be written from the mod's callers. */
package fr.unstellary.privatelink.network;

public class ModeSwitchPacket {
}
