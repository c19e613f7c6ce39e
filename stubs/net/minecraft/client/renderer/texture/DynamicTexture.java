/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
