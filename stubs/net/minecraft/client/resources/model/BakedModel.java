/* Stand-in for Minecraft's BakedModel: an item's model; only its identity is handed on here. */
package net.minecraft.client.resources.model;

public interface BakedModel {
}
