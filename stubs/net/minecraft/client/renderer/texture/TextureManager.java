/*
 * Stand-in for Minecraft's TextureManager: textures by location. register/release hold the code's
 * own textures (DynamicTexture); any other location is read from the resources on first use
 * (assets/<ns>/<path>, PNG) and kept. pixels() gives GuiGraphics the image to draw, or null when
 * there is none (nothing is drawn then).
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Set<ResourceLocation> missing = new HashSet<>();

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
        missing.remove(location);
    }

    public void release(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture t = textures.get(location);
        if (t == null && !missing.contains(location)) {
            Optional<Resource> found = resources.getResource(location);
            if (found.isPresent()) {
                try (InputStream in = found.get().open()) {
                    t = new SimpleTexture(NativeImage.read(in));
                    textures.put(location, t);
                } catch (IOException e) {
                    missing.add(location);
                }
            } else {
                missing.add(location);
            }
        }
        return t;
    }

    public NativeImage pixels(ResourceLocation location) {
        AbstractTexture t = getTexture(location);
        if (t instanceof DynamicTexture d) return d.getPixels();
        if (t instanceof SimpleTexture s) return s.image;
        return null;
    }
}
