/* Stand-in for PlayerEx's attribute ids (registered by com.bibireden.playerex.PlayerEx). */
package com.bibireden.playerex.api.attribute;

import net.minecraft.resources.ResourceLocation;

/**
 * Six attribute ids, each a lowercase name in the playerex namespace.
 */
public final class PlayerEXAttributes {
    public static final ResourceLocation CONSTITUTION_ID = id("constitution");
    public static final ResourceLocation STRENGTH_ID = id("strength");
    public static final ResourceLocation DEXTERITY_ID = id("dexterity");
    public static final ResourceLocation INTELLIGENCE_ID = id("intelligence");
    public static final ResourceLocation LUCKINESS_ID = id("luckiness");
    public static final ResourceLocation FOCUS_ID = id("focus");

    private PlayerEXAttributes() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("playerex", path);
    }
}
