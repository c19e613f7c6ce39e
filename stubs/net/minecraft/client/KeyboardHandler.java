/*
 * Stand-in for Minecraft's KeyboardHandler: the host calls keyPress/keyRelease/charTyped in place
 * of GLFW callbacks. With a screen open the screen gets the key; with none, the key mappings bound
 * to it are clicked. The screenshot key (F2) saves the last frame.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(int keyCode, int modifiers) {
        InputConstants.setHeld(keyCode, true);
        InputConstants.Key key = InputConstants.getKey(keyCode, 0);
        if (minecraft.options.keyScreenshot.matches(keyCode, 0)) {
            Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(), msg -> {
                if (minecraft.player != null) minecraft.player.displayClientMessage(msg, false);
                else System.out.println(msg.getString());
            });
        }
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(keyCode, 0, modifiers);
        } else {
            KeyMapping.click(key);
        }
    }

    public void keyRelease(int keyCode, int modifiers) {
        InputConstants.setHeld(keyCode, false);
        if (minecraft.screen != null) minecraft.screen.keyReleased(keyCode, 0, modifiers);
    }

    /** Each character of typed text, as GLFW's char callback gives them. */
    public void charTyped(char c, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped(c, modifiers);
    }
}
