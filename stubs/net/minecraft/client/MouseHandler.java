/*
 * Stand-in for Minecraft's MouseHandler: the host gives positions in GUI coordinates; presses,
 * moves (drags while a button is held), releases, scrolls and file drops go to the open screen.
 */
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;

/**
 * Every event except drop stores its position, so move's drag deltas run from the last event; one
 * held button is kept, and releasing any button ends dragging.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double x, y;
    private int heldButton = -1;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public void press(double mx, double my, int button) {
        x = mx;
        y = my;
        heldButton = button;
        if (minecraft.screen != null) minecraft.screen.mouseClicked(mx, my, button);
    }

    public void move(double mx, double my) {
        double dx = mx - x, dy = my - y;
        x = mx;
        y = my;
        if (minecraft.screen == null) return;
        minecraft.screen.mouseMoved(mx, my);
        if (heldButton >= 0) minecraft.screen.mouseDragged(mx, my, heldButton, dx, dy);
    }

    public void release(double mx, double my, int button) {
        x = mx;
        y = my;
        heldButton = -1;
        if (minecraft.screen != null) minecraft.screen.mouseReleased(mx, my, button);
    }

    public void scroll(double mx, double my, double scrollX, double scrollY) {
        x = mx;
        y = my;
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(mx, my, scrollX, scrollY);
    }

    public void drop(List<Path> files) {
        if (minecraft.screen != null) minecraft.screen.onFilesDrop(files);
    }
}
