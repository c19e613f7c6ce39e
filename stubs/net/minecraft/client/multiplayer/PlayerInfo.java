/* Stand-in for Minecraft's PlayerInfo: one entry of the tab list, a profile and its skin. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public PlayerSkin getSkin() {
        if (skin == null) skin = DefaultPlayerSkin.get(profile.getId());
        return skin;
    }
}
