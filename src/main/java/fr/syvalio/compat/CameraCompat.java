/*
 * Converts between PNG bytes and the Camera mod's photo items on the server. print decodes the
 * PNG, saves it for the player under a new random UUID, and returns a supplier that builds a photo
 * item bound to that id. loadAsPng does the reverse: it reads the id from the item, loads the
 * stored image, scales it with PhotoStore.fit and encodes it as PNG. Failures are thrown as
 * IOException whose message is a translation key.
 */
package fr.syvalio.compat;

import de.maxhenkel.camera.ImageData;
import de.maxhenkel.camera.ImageTools;
import de.maxhenkel.camera.Main;

import fr.syvalio.server.PhotoStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Mod Camera : imprimer un PNG comme image du mod, et relire une image du mod
 * en PNG.
 */
public final class CameraCompat {

    private CameraCompat() {}

    public static boolean isCameraPhoto(ItemStack stack) {
        // An empty stack returns false without reading any photo data.
        return !stack.isEmpty() && ImageData.fromStack(stack) != null;
    }

    /**
     * Enregistre un PNG comme photo du Mod Camera et rend le fournisseur de
     * l'image correspondante.
     */
    public static Supplier<ItemStack> print(ServerPlayer player, byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        // ImageIO.read returns null when no reader recognises the bytes.
        if (img == null) throw new IOException("syvalio.error.unreadable_image");
        UUID id = UUID.randomUUID();
        ImageTools.saveImage(player, id, img);
        // Each call to get builds a new stack, and all of them share the same id, so they show the
        // same saved image.
        return () -> {
            ItemStack stack = new ItemStack(Main.IMAGE.get());
            ImageData.create(player, id).addToImage(stack);
            return stack;
        };
    }

    /** PNG d'une photo du Mod Camera, ramenée à 320×240. */
    public static byte[] loadAsPng(ServerPlayer player, ItemStack stack) throws IOException {
        ImageData data = ImageData.fromStack(stack);
        if (data == null) throw new IOException("syvalio.error.not_camera_photo");
        BufferedImage image = ImageTools.loadImage(player, data.getId());
        if (image == null) throw new IOException("syvalio.error.photo_not_on_server");
        // The image is passed through PhotoStore.fit with 320 and 240 before it is encoded.
        return PhotoStore.toPng(PhotoStore.fit(image, 320, 240));
    }

}
