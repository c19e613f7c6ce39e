/* Stand-in (skeleton): to be written from the mod's callers. */
package com.mojang.serialization;

public interface Codec {
}
