/* Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that just reads the new resources. */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
