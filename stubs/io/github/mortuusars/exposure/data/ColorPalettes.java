/* Stand-in (skeleton): to be written from the mod's callers. */
package io.github.mortuusars.exposure.data;

public class ColorPalettes {
}
