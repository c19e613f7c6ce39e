/* Stand-in for Minecraft's ItemRenderer: hands out an item's model (an empty one: no models are baked here). */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel EMPTY = new BakedModel() {
    };

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return EMPTY;
    }
}
