/* Stand-in (skeleton): to be written from the mod's callers. */
package io.github.mortuusars.exposure.world.level.storage;

public class ExposureIdentifier {
}
