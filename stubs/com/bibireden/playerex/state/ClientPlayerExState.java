/* Stand-in (skeleton): to be written from the mod's callers. */
package com.bibireden.playerex.state;

public class ClientPlayerExState {
}
