/* Stand-in (skeleton): to be written from the mod's callers. */
package com.bibireden.playerex.api.attribute;

public class PlayerEXAttributes {
}
