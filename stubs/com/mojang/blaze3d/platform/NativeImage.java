/*
 * Stand-in for Blaze3D's NativeImage: a pixel buffer held in a Java int array, each pixel packed
 * ABGR (red in the low byte) as Minecraft keeps it; reads and writes PNG through ImageIO.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // A Java array always starts zeroed, so useCalloc is ignored; Minecraft's image leaves
        // memory uninitialised when it is false.
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    @Override
    public void close() {
        pixels = null;
    }

    /** The pixel as 0xAARRGGBB, for drawing into Java images. */
    public int getArgb(int x, int y) {
        int c = getPixelRGBA(x, y);
        return (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16 & 0xFF);
    }

    public static NativeImage fromBufferedImage(BufferedImage img) {
        NativeImage n = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < n.height; y++)
            for (int x = 0; x < n.width; x++) {
                int c = img.getRGB(x, y);
                n.pixels[y * n.width + x] = (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16 & 0xFF);
            }
        return n;
    }

    public BufferedImage toBufferedImage() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, getArgb(x, y));
        return img;
    }

    /**
     * Decodes with ImageIO, so any format ImageIO reads is accepted, not only what Minecraft's
     * STB-based reader takes.
     */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not a readable image");
        return fromBufferedImage(img);
    }

    public void writeToFile(Path path) throws IOException {
        // Creates missing parent folders first; Minecraft's writeToFile opens the path directly.
        Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(toBufferedImage(), "png", path.toFile());
    }
}
