/* Stand-in for Minecraft's EntityRenderDispatcher: only its held-item renderer is asked for. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }
}
