/*
 * Stand-in for NeoForge's ClientHooks: handleCameraTransforms would apply the item model's display
 * transform for the context to the pose; the host's models carry no display transforms, so the
 * pose is left as it is and the model returned.
 */
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public final class ClientHooks {

    private ClientHooks() {
    }

    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model,
            ItemDisplayContext context, boolean leftHand) {
        return model;
    }
}
