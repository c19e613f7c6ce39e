/* Stand-in for Minecraft's MobEffectTextureManager: each effect's icon, textures/mob_effect/<name>.png in its namespace. */
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        ResourceLocation id = effect.unwrapKey().map(k -> k.location())
                .orElse(ResourceLocation.withDefaultNamespace("missing"));
        // Minecraft looks icons up in a stitched mob-effect atlas; this gives a sprite covering
        // the whole icon file.
        return new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/mob_effect/" + id.getPath() + ".png"), 0, 0, 1, 1);
    }
}
