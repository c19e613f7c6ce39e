/* Stand-in for Pufferfish's Skills' category icon: an item, a texture or a mob effect. */
package net.puffish.skillsmod.client.config;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;

public sealed interface ClientIconConfig {
    record ItemIconConfig(ItemStack item) implements ClientIconConfig {
    }

    record TextureIconConfig(ResourceLocation texture) implements ClientIconConfig {
    }

    record EffectIconConfig(MobEffect effect) implements ClientIconConfig {
    }
}
