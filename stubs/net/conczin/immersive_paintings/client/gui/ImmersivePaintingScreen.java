/*
 * Stand-in for Immersive Paintings' painting editor screen: a plain screen that takes an image file
 * dropped on it, turns it into a painting (saved as PNG under the game folder's
 * immersive_paintings/ and listed in paintings()) and shows it. Uploading needs the permission
 * level kept in uploadPermissionLevel.
 *
 * World-file section "immersive_paintings": { "upload_permission_level": 0 }
 */
package net.conczin.immersive_paintings.client.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ImmersivePaintingScreen extends Screen {
    /** A painting made in the editor: its name, its picture and where it was saved. */
    public record Painting(String name, BufferedImage image, File file) {
    }

    private static final List<Painting> PAINTINGS = new CopyOnWriteArrayList<>();

    private final int uploadPermissionLevel;
    private Painting shown;

    public ImmersivePaintingScreen() {
        super(Component.literal("Immersive Paintings"));
        var json = host.WorldFile.section("immersive_paintings");
        uploadPermissionLevel = json.has("upload_permission_level") ? json.get("upload_permission_level").getAsInt() : 0;
    }

    /** Every painting made so far. */
    public static List<Painting> paintings() {
        return List.copyOf(PAINTINGS);
    }

    @Override
    public void onFilesDrop(List<Path> files) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.hasPermissions(uploadPermissionLevel)) return;
        for (Path path : files) {
            try {
                BufferedImage image = ImageIO.read(path.toFile());
                if (image == null) continue;
                String name = path.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                File out = new File(mc.gameDirectory, "immersive_paintings/" + name + ".png");
                out.getParentFile().mkdirs();
                ImageIO.write(image, "png", out);
                shown = new Painting(name, image, out);
                PAINTINGS.add(shown);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, getTitle(), 8, 8, 0xFFFFFFFF);
        String line = shown == null ? "Drop an image here"
                : shown.name() + " (" + shown.image().getWidth() + "x" + shown.image().getHeight() + ")";
        g.drawString(font, line, 8, 22, 0xFFE0E0E0);
    }
}
