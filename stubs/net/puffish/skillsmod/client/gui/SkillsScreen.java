/* Stand-in for Pufferfish's Skills' skills screen: a plain screen listing the categories (or the
 * chosen one) with level, experience and points. */
package net.puffish.skillsmod.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.client.data.ClientCategoryData;
import net.puffish.skillsmod.client.data.ClientSkillScreenData;

public final class SkillsScreen extends Screen {
    private final ClientSkillScreenData data;
    private final ResourceLocation category;

    public SkillsScreen(ClientSkillScreenData data, ResourceLocation category) {
        super(Component.literal("Skills"));
        this.data = data;
        this.category = category;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = 8;
        g.drawString(font, getTitle(), 8, y, 0xFFFFFFFF);
        for (ClientCategoryData c : data.streamCategories().toList()) {
            if (category != null && !category.equals(c.getConfig().id())) continue;
            g.drawString(font, c.getConfig().title().getString() + "  lvl " + c.getCurrentLevel() + "  xp "
                    + c.getCurrentExperience() + "/" + c.getRequiredExperience() + "  points " + c.getPointsLeft(),
                    8, y += 12, 0xFFE0E0E0);
        }
    }
}
