/* Stand-in (skeleton): to be written from the mod's callers. */
package de.maxhenkel.camera;

public class ImageData {
}
