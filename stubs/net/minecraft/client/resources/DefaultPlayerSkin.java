/* Stand-in for Minecraft's DefaultPlayerSkin: one of the built-in skins, chosen from the player's UUID. */
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int i = Math.floorMod(id.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = i < NAMES.length ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        String folder = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + folder + "/" + NAMES[i % NAMES.length] + ".png"), model);
    }
}
