/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
