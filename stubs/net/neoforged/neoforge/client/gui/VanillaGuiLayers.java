/* Stand-in for NeoForge's VanillaGuiLayers: the names of Minecraft's HUD layers, as RenderGuiLayerEvent reports them. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {

    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
    public static final ResourceLocation SUBTITLE_OVERLAY = ResourceLocation.withDefaultNamespace("subtitle_overlay");

    private VanillaGuiLayers() {
    }
}
