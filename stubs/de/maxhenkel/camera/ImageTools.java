/*
 * Stand-in for the Camera mod's ImageTools: the server's photo images, kept by UUID.
 *
 * World-file section "camera" (read at first use):
 * { "images": { "<uuid>": "<path of a PNG file>" } }
 * The listed images are known from the start; saveImage adds more (in memory).
 */
package de.maxhenkel.camera;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

public final class ImageTools {
    private static Map<UUID, BufferedImage> images;

    private ImageTools() {}

    private static synchronized Map<UUID, BufferedImage> images() {
        if (images == null) {
            images = new ConcurrentHashMap<>();
            JsonObject section = host.WorldFile.section("camera");
            JsonObject listed = section.has("images") ? section.getAsJsonObject("images") : new JsonObject();
            for (String key : listed.keySet()) {
                try {
                    BufferedImage img = ImageIO.read(Path.of(listed.get(key).getAsString()).toFile());
                    if (img != null) images.put(UUID.fromString(key), img);
                } catch (IOException e) {
                    throw new UncheckedIOException("camera image " + key, e);
                }
            }
        }
        return images;
    }

    public static void saveImage(ServerPlayer player, UUID id, BufferedImage image) {
        images().put(id, image);
    }

    /** The stored image, or null when the server has none under this id. */
    public static BufferedImage loadImage(ServerPlayer player, UUID id) {
        return images().get(id);
    }
}
