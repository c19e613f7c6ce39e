/* Stand-in for PlayerEx's stats screen: a plain screen with the local player's level, points and
 * attribute values. Opened through its Kotlin-style Companion. */
package com.bibireden.playerex.client;

import com.bibireden.playerex.state.ClientPlayerExState;
import com.bibireden.playerex.state.PlayerExState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * A plain screen opened by Companion.open(): it draws its title, then, when a sheet and a local
 * player exist, the level, points and every playerex attribute value.
 */
public final class PlayerExScreen extends Screen {
    public static final Companion Companion = new Companion();

    public PlayerExScreen() {
        super(Component.literal("PlayerEx"));
    }

    public static final class Companion {
        private Companion() {}

        public void open() {
            Minecraft.getInstance().setScreen(new PlayerExScreen());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = 8;
        g.drawString(font, getTitle(), 8, y, 0xFFFFFFFF);
        PlayerExState state = ClientPlayerExState.current();
        if (state == null || minecraft.player == null) return;
        g.drawString(font, "Level " + state.getLevel() + "  points " + state.getSkillPoints()
                + "  refunds " + state.getRefundablePoints(), 8, y += 12, 0xFFE0E0E0);
        for (var id : BuiltInRegistries.ATTRIBUTE.keySet()) {
            if (!id.getNamespace().equals("playerex")) continue;
            Holder<Attribute> h = BuiltInRegistries.ATTRIBUTE.getHolder(id).orElseThrow();
            g.drawString(font, id.getPath() + " " + minecraft.player.getAttribute(h).getValue(), 8, y += 11, 0xFFE0E0E0);
        }
    }
}
