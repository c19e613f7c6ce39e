/* Stand-in (skeleton): to be written from the mod's callers. */
package dev.architectury.networking;

public class NetworkManager {
}
