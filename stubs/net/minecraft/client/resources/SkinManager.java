/* Stand-in for Minecraft's SkinManager: no skin server here, so every profile gets its default skin. */
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
    }
}
