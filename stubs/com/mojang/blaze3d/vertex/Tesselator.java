/* Stand-in (skeleton): to be written from the mod's callers. */
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
