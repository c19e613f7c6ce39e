/*
 * Stand-in for Minecraft's Screenshot: the "framebuffer" is the last frame image the host rendered
 * (setLastFrame). takeScreenshot copies it into a NativeImage; grab saves it as PNG under
 * screenshots/ in the game folder, named by date and time as the game does.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    private static BufferedImage lastFrame;

    public static void setLastFrame(BufferedImage frame) {
        lastFrame = frame;
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        if (lastFrame == null) return new NativeImage(target.width, target.height, false);
        return NativeImage.fromBufferedImage(lastFrame);
    }

    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, base + ".png");
        for (int i = 1; file.exists(); i++) file = new File(dir, base + "_" + i + ".png");
        try (NativeImage image = takeScreenshot(target)) {
            image.writeToFile(file.toPath());
            messages.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
