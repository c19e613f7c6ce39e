/*
 * Tracks jammer block positions per dimension and, every few server ticks, compares each online
 * player's live zone test with cached sets to detect crossings. Entering a liaison zone marks the
 * player jammed, tells the client, hangs up any call and runs the key, music and transfer
 * cut-offs. Leaving clears the mark, resyncs and sends the messages queued by hold. Music zones
 * are tracked separately by checkMusic. All state is static, shared across levels, and emptied
 * only by forget and clear.
 */
package fr.syvalio.server;

import fr.syvalio.block.JammerBlockEntity;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Jammers: blocks that suppress the phone in their zone.
 *
 * A player inside a jammer's radius loses their call, music and transfers, and
 * incoming messages are held until they leave the zone. Music-only jammers
 * block just the music.
 */
public final class Jammers {
	private Jammers() {}

	public static final boolean JAM_LIAISON = true;

	/** Shown when an action is refused while jammed. */
	public static final String NOTICE = "notice.jammed";
	static final String CALL_CUT = "notice.call_cut";

	/** Ticks between two zone checks. */
	static final int CHECK_EVERY = 5;
	/** Min interval between two "blocked" notices per player. */
	static final long NOTICE_INTERVAL_MS = 1_000;
	/** Cap on messages held per player. */
	static final int MAX_HELD = 50;

	/**
	 * Jammer positions per dimension; remove drops empty sets, so a missing entry means the level
	 * has no jammers.
	 */
	private static final Map<ResourceKey<Level>, Set<BlockPos>> BY_LEVEL = new HashMap<>();
	/**
	 * Players found in a liaison zone at the last tick check; holds reads this cache, while
	 * isJammed tests positions live.
	 */
	private static final Set<UUID> jammed = new HashSet<>();
	/** Players currently in a music jammer zone, as of the last `checkMusic`. */
	private static final Set<UUID> musicJammed = new HashSet<>();

	public static final String MUSIC_NOTICE = "notice.music_jammed";
	public static final String MUSIC_BACK = "notice.music_back";

	/** Messages held while the player is jammed, sent when they leave the zone. Not persisted. */
	private static final Map<UUID, List<Packets.NewMessage>> held = new HashMap<>();
	/** When the player was last told about the jam, so the notice isn't repeated at each attempt. */
	private static final Map<UUID, Long> lastNotice = new HashMap<>();

	public static void add(Level level, BlockPos pos) {
		// Storing pos.immutable() keeps a mutable BlockPos passed in from changing later and
		// breaking the set's hashing.
		BY_LEVEL.computeIfAbsent(level.dimension(), k -> new LinkedHashSet<>()).add(pos.immutable());
	}

	public static void remove(Level level, BlockPos pos) {
		Set<BlockPos> set = BY_LEVEL.get(level.dimension());
		if (set == null) return;
		set.remove(pos);
		if (set.isEmpty()) BY_LEVEL.remove(level.dimension());
	}

	/** How many jammers are registered in this level. */
	public static int count(Level level) {
		Set<BlockPos> set = BY_LEVEL.get(level.dimension());
		return set == null ? 0 : set.size();
	}

	/** Is the player in a liaison-jammer zone right now. */
	public static boolean isJammed(ServerPlayer p) {
		return inZone(p, false);
	}

	/** In a music jammer zone — doesn't affect liaison. */
	public static boolean isMusicJammed(ServerPlayer p) {
		return inZone(p, true);
	}

	/** Whether music is blocked for the player (cached state of either zone kind). */
	public static boolean holdsMusic(ServerPlayer p) {
		// Reads both caches, so it reflects the last tick check rather than the player's current
		// position.
		return musicJammed.contains(p.getUUID()) || jammed.contains(p.getUUID());
	}

	/**
	 * The music flag selects which jammers count, so a music-only jammer never makes isJammed true
	 * and a liaison jammer never makes isMusicJammed true.
	 */
	private static boolean inZone(ServerPlayer p, boolean music) {
		Set<BlockPos> set = BY_LEVEL.get(p.level().dimension());
		if (set == null || set.isEmpty()) return false;
		Level level = p.level();
		for (BlockPos pos : set) {
			// Jammers in unloaded chunks are skipped rather than loaded, so they do not jam.
			if (!level.isLoaded(pos)) continue;
			// Removed block entities no longer jam.
			if (level.getBlockEntity(pos) instanceof JammerBlockEntity j && !j.isRemoved()
					&& j.musicOnly() == music) {
				double r = j.getRadius();
				// Compares squared distances from the block's center; a radius of 8 jams a player
				// whose squared distance is at most 64.
				if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= r * r) return true;
			}
		}
		return false;
	}

	/** Is the player blocked by the jammer (cached state, for the dispatch guards). */
	public static boolean holds(ServerPlayer p) {
		return jammed.contains(p.getUUID());
	}

	/** If jammed, sends a throttled notice and returns true. */
	public static boolean refuse(ServerPlayer p) {
		// Uses the live test, so a refusal can happen before the next tick records the entry.
		if (!isJammed(p)) return false;
		long now = System.currentTimeMillis();
		Long last = lastNotice.get(p.getUUID());
		// With a 1000 ms interval, attempts at 0, 400 and 1200 ms send notices only at 0 and 1200,
		// yet every attempt returns true.
		if (last == null || now - last >= NOTICE_INTERVAL_MS) {
			lastNotice.put(p.getUUID(), now);
			PhoneService.notice(p, NOTICE);
		}
		return true;
	}

	/** Whether the player has been told about the jam. */
	public static boolean wasTold(UUID player) {
		return lastNotice.containsKey(player);
	}

	/** A delivery blocked by the jammer: held on the side, neither persisted nor destroyed. */
	static void hold(ServerPlayer to, Packets.NewMessage m) {
		List<Packets.NewMessage> list = held.computeIfAbsent(to.getUUID(), k -> new ArrayList<>());
		// Once 50 are held, the oldest is dropped before the new one is added.
		if (list.size() >= MAX_HELD) list.remove(0);
		list.add(m);
	}

	/**
	 * Checks every player's zones: entering a jammer zone cuts the call, keys, music
	 * and transfers; leaving it resyncs and flushes the held messages.
	 */
	public static void tick(MinecraftServer server) {
		if (server.getTickCount() % CHECK_EVERY != 0) return;
		// The loop still runs while the caches are non-empty, so players whose last jammer was
		// removed still get leave().
		if (BY_LEVEL.isEmpty() && jammed.isEmpty() && musicJammed.isEmpty()) return;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			checkMusic(p);
			boolean now = isJammed(p);
			// Enter or leave runs only when the live test differs from the cache, so once per
			// crossing.
			if (now == jammed.contains(p.getUUID())) continue; // no enter/leave
			if (now) enter(p); else leave(p);
		}
	}

	/** Entering/leaving a music jammer zone. */
	public static void checkMusic(ServerPlayer p) {
		boolean music = isMusicJammed(p);
		if (music == musicJammed.contains(p.getUUID())) return;
		if (music) {
			musicJammed.add(p.getUUID());
			MusicRelay.stop(p);
			if (!Tablets.find(p).isEmpty())
				PhoneService.notice(p, MUSIC_NOTICE);
		} else {
			musicJammed.remove(p.getUUID());
			if (!Tablets.find(p).isEmpty())
				PhoneService.notice(p, MUSIC_BACK);
		}
		// Sent only on a change, carrying the new music state to the client.
		PacketDistributor.sendToPlayer(p, new Packets.MusicJamState(music));
	}

	private static void enter(ServerPlayer p) {
		jammed.add(p.getUUID());
		// The cache is updated first, so holds already reports true while the cut-offs below run.
		PacketDistributor.sendToPlayer(p, new Packets.JamState(true));
		if (CallService.inCall(p)) {
			CallService.hangUp(p);
			PhoneService.notice(p, CALL_CUT);
		}
		PhoneService.releaseKeys(p);
		MusicRelay.stop(p);
		PhoneService.cutTransfers(p);
	}

	private static void leave(ServerPlayer p) {
		jammed.remove(p.getUUID());
		PacketDistributor.sendToPlayer(p, new Packets.JamState(false));
		PhoneService.syncNow(p);
		// Held messages are removed before sending, so each goes out once, between syncNow and
		// syncAround.
		List<Packets.NewMessage> waiting = held.remove(p.getUUID());
		if (waiting != null) waiting.forEach(m -> PacketDistributor.sendToPlayer(p, m));
		PhoneService.syncAround(p);
	}

	/** Drops all state kept for the player. */
	public static void forget(UUID player) {
		jammed.remove(player);
		musicJammed.remove(player);
		held.remove(player);
		lastNotice.remove(player);
	}

	public static void clear() {
		BY_LEVEL.clear();
		jammed.clear();
		musicJammed.clear();
		held.clear();
		lastNotice.clear();
	}
}
