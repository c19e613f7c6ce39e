/*
 * Stand-in for Minecraft's ResourceManager: finds assets/<namespace>/<path> among the loaded
 * resources. The one the host uses (classpath()) looks on the class path; a resource found there
 * comes from the pack "mod/<namespace>".
 */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    static ResourceManager classpath() {
        return location -> {
            URL url = ResourceManager.class.getClassLoader()
                    .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource("mod/" + location.getNamespace(), url));
        };
    }
}
