/* Stand-in for Minecraft's Button: a labelled box that runs its OnPress on a left click or Enter/Space, with the click sound. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The click sound plays in onClick here; Minecraft plays it from the click and key
        // handlers, so an onClick override there keeps the sound.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        onClick(0, 0);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hover = isMouseOver(mouseX, mouseY);
        // Flat fills and an outline stand in for Minecraft's textured button background.
        g.fill(x, y, x + width, y + height, active ? (hover ? 0xFF8A8A8A : 0xFF6F6F6F) : 0xFF3A3A3A);
        g.renderOutline(x, y, width, height, hover || isFocused() ? 0xFFFFFFFF : 0xFF000000);
        var font = Minecraft.getInstance().font;
        String label = font.plainSubstrByWidth(message.getString(), width - 4);
        g.drawCenteredString(font, label, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    /** What a press does. */
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a Button: message, action, then bounds. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
