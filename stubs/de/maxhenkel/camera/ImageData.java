/* Stand-in for the Camera mod's ImageData: which stored image a printed photo shows; carried by the
 * stack in Main.IMAGE_DATA. */
package de.maxhenkel.camera;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ImageData {
    private final UUID id;

    private ImageData(UUID id) {
        this.id = id;
    }

    /** The photo data of an image item, or null for any other stack. */
    public static ImageData fromStack(ItemStack stack) {
        return stack.is(Main.IMAGE.get()) ? stack.get(Main.IMAGE_DATA.get()) : null;
    }

    public static ImageData create(ServerPlayer player, UUID id) {
        return new ImageData(id);
    }

    public void addToImage(ItemStack stack) {
        stack.set(Main.IMAGE_DATA.get(), this);
    }

    public UUID getId() {
        return id;
    }
}
