/* Stand-in (skeleton): to be written from the mod's callers. */
package io.github.mortuusars.exposure.util.color;

public class Color {
}
