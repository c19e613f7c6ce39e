/*
 * Defines what every tablet page provides: a draw call, lifecycle hooks, a per-tick update and
 * input handlers that return true when they consume an event. Every hook defaults to doing nothing
 * and reporting unconsumed, so a page overrides only what it needs.
 */
package fr.syvalio.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Base for a tablet screen page. A page owns its view state and draws itself
 * into the content area.
 */
abstract class TabletApp {
    final TabletScreen s;
    /**
     * The client and its font are captured when the page is built and shared by all its drawing
     * code.
     */
    final Minecraft minecraft = Minecraft.getInstance();
    final Font font = minecraft.font;

    TabletApp(TabletScreen s) {
        this.s = s;
    }

    /** Paint this page into the content area. */
    abstract void draw(GuiGraphics g);

    // ---- lifecycle ----

    /** Clear the page's view state. */
    void reset() {
    }

    /** The page was opened. */
    void onOpen() {
    }

    /** The page was left. */
    void onLeave() {
    }

    /** Drop back a level. @return whether there was one. */
    boolean back() {
        // The default has no level to leave.
        return false;
    }

    // ---- input a page may want ----
    //
    // Each returns whether the page consumed the event.

    boolean scrolled(double px, int dir) {
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    boolean charTyped(char c, int modifiers) {
        return false;
    }

    /** Once per client tick, for whatever a page keeps up to date. */
    void tick() {
    }

    boolean mousePressed(double mx, double my) {
        return false;
    }

    boolean mouseReleased(double mx, double my) {
        return false;
    }
}
