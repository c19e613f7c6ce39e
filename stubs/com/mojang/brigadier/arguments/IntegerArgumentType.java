/* Stand-in (skeleton): to be written from the mod's callers. */
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
