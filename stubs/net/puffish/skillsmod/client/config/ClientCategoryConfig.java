/* Stand-in for Pufferfish's Skills' category configuration as the client sees it. levelLimit 0: no cap. */
package net.puffish.skillsmod.client.config;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record ClientCategoryConfig(ResourceLocation id, Component title, ClientIconConfig icon, int position,
                                   int levelLimit) {
}
