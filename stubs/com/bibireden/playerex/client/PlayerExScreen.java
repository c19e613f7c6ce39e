/* Stand-in (skeleton): to be written from the mod's callers. */
package com.bibireden.playerex.client;

public class PlayerExScreen {
}
