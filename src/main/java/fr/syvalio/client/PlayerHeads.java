/*
 * Finds the skin used to draw a player's face. skin first takes the entry from the current
 * connection's player list and caches it, then checks the cache. Failing both, it returns the
 * default skin while a one-time profile lookup runs in the background. The fetched skin enters
 * SKINS on the game thread, so a later draw picks it up. clear empties both sets for a new
 * session.
 */
package fr.syvalio.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Têtes des joueurs : peau connue du client, sinon demandée une fois au
 * service de sessions, avec la peau par défaut en attendant.
 */
public final class PlayerHeads {
	private PlayerHeads() {}

	/** Caches de la session. */
	private static final Map<UUID, PlayerSkin> SKINS = new HashMap<>();
	/**
	 * Ids already looked up, so the session service is called at most once per player until clear.
	 */
	private static final Set<UUID> ASKED = new HashSet<>();

	/** Vide les caches. */
	public static void clear() {
		SKINS.clear();
		ASKED.clear();
	}

	private static PlayerSkin skin(UUID id) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
		if (info != null) {
			PlayerSkin s = info.getSkin();
			// Stored on each call so the latest skin stays available after the player leaves the
			// list.
			SKINS.put(id, s);
			return s;
		}
		PlayerSkin known = SKINS.get(id);
		if (known != null) return known;
		// Une seule demande par joueur et par session, pour les UUID de version 4.
		if (!ClientPhoneState.demo && id.version() == 4 && ASKED.add(id)) fetch(id);
		return DefaultPlayerSkin.get(id);
	}

	private static void fetch(UUID id) {
		Minecraft mc = Minecraft.getInstance();
		Util.backgroundExecutor().execute(() -> {
			ProfileResult result = mc.getMinecraftSessionService().fetchProfile(id, true);
			// No profile: the default skin stays, and ASKED blocks further tries.
			if (result == null) return;
			GameProfile profile = result.profile();
			// The skin load starts on the game thread, and its result is applied with mc as the
			// executor, so SKINS is written only there.
			mc.execute(() -> mc.getSkinManager().getOrLoad(profile).thenAcceptAsync(s -> {
				// Ignoré si les caches ont été vidés entre-temps.
				if (ASKED.contains(id)) SKINS.putIfAbsent(id, s);
			}, mc));
		});
	}

	/** Texture de la peau du joueur. */
	static ResourceLocation skinTexture(UUID id) {
		return skin(id).texture();
	}

	/** Dessine la tête du joueur. */
	public static void draw(GuiGraphics g, UUID id, int x, int y, int size) {
		PlayerFaceRenderer.draw(g, skin(id), x, y, size);
	}
}
