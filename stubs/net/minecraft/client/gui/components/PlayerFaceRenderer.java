/* Stand-in for Minecraft's PlayerFaceRenderer: draws the face and hat layers of a skin; without the skin texture, a square in a colour of the skin's name. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        if (Minecraft.getInstance().getTextureManager().pixels(skin.texture()) == null) {
            g.fill(x, y, x + size, y + size, 0xFF000000 | (skin.texture().hashCode() & 0x7F7F7F) + 0x404040);
            return;
        }
        g.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        g.blit(skin.texture(), x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}
