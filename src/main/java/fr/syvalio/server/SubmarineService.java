/*
 * Collects Deep Seas submarine readings for each player's saved submarine links and pushes them to
 * that player's tablet. tick calls send for every player at tick 15 of each 20, and send sends
 * again only if the data changed or the last send is at least 100 ticks old, comparing a change
 * key kept in lastSent and lastSentAt. data reads each link through DeepSeasCompat and copies
 * fresh readings back into the saved Link, so the saved list always holds the last known values.
 * link, rename and unlink edit that saved list and then force a send.
 */
package fr.syvalio.server;

import fr.syvalio.compat.Compat;
import fr.syvalio.compat.DeepSeasCompat;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Forwards Deep Seas submarine readings to the player's tablet - see DeepSeasCompat for how they are read.
 */
public final class SubmarineService {
	private SubmarineService() {}

	/**
	 * Limit enforced when linking and when loading; linkForTest bypasses it.
	 */
	public static final int MAX_LINKS = 8;
	/**
	 * Length limit applied by clean.
	 */
	public static final int MAX_NAME = 32;

	/** Change key last sent to each player. */
	private static final Map<UUID, String> lastSent = new HashMap<>();

	/** Server tick at which each player last received data. */
	private static final Map<UUID, Integer> lastSentAt = new HashMap<>();

	/** Unchanged data is still resent after this many ticks. */
	private static final int KEEP_ALIVE = 100;

	/** Once a second, sends every player their data unless it is unchanged and recent. */
	public static void tick(MinecraftServer server) {
		// Nothing runs unless the Deep Seas compat is active on the server; the send happens at
		// tick 15 of every 20.
		if (!Compat.DEEP_SEAS.server() || server.getTickCount() % 20 != 15) return;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p, false);
	}

	/**
	 * Clearing both maps makes the next send for that player unconditional.
	 */
	public static void forget(UUID player) { lastSent.remove(player); lastSentAt.remove(player); }

	public static void clear() { lastSent.clear(); lastSentAt.clear(); }

	/** Always sends, regardless of whether anything changed. */
	public static void request(ServerPlayer p) { send(p, true); }

	/**
	 * No Deep Seas support, no tablet or a jammed player all count as offline.
	 */
	private static boolean offline(ServerPlayer p) {
		return !Compat.DEEP_SEAS.server() || Tablets.find(p).isEmpty() || Jammers.isJammed(p);
	}

	private static void send(ServerPlayer p, boolean force) {
		// Dropping the cache for an offline player means the first send after they come back is
		// never skipped.
		if (offline(p)) { forget(p.getUUID()); return; }
		Packets.SubmarineData data = data(p);
		String key = key(data);
		int now = p.server.getTickCount();
		Integer at = lastSentAt.get(p.getUUID());
		// Skip only unchanged data sent less than KEEP_ALIVE ticks ago; a tick count that went backwards always resends.
		if (!force && key.equals(lastSent.get(p.getUUID())) && at != null && now - at < KEEP_ALIVE && now >= at) return;
		lastSent.put(p.getUUID(), key);
		lastSentAt.put(p.getUUID(), now);
		PacketDistributor.sendToPlayer(p, data);
	}

	/** Reads every linked submarine, updating the stored last readings, plus the player's own depth data. */
	public static Packets.SubmarineData data(ServerPlayer p) {
		// A broken compat yields an unsupported, empty packet.
		if (DeepSeasCompat.broken()) return new Packets.SubmarineData(false, 0, 0, false, List.of());
		Links links = Links.get(p.server);
		List<Packets.SubEntry> out = new ArrayList<>();
		// Wall-clock milliseconds, kept in seenAt, so ages still work after the data is saved and
		// loaded.
		long now = System.currentTimeMillis();
		for (Link l : links.of(p.getUUID())) {
			ServerLevel level = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, l.dimension));
			DeepSeasCompat.Reading r = DeepSeasCompat.read(level, l.barometer, l.sub);
			// A null reading keeps the stored values from the last successful read.
			if (r != null) {
				l.depth = r.depth(); l.crush = r.crush(); l.cracks = r.cracks();
				l.breached = r.breached(); l.pressurized = r.pressurized();
				l.seenAt = now;
				links.setDirty();
			}
			// age: 0 for a live reading, -1 if never read, otherwise seconds since the last reading.
			int age = l.seenAt == 0 ? -1 : (int) Math.min(Integer.MAX_VALUE - 1, (now - l.seenAt) / 1000);
			out.add(new Packets.SubEntry(l.sub, l.name, r != null, l.depth, l.crush, l.cracks, l.breached, l.pressurized, r != null ? 0 : age));
		}
		// Reading may have marked the compat as broken.
		if (DeepSeasCompat.broken()) return new Packets.SubmarineData(false, 0, 0, false, List.of());
		return new Packets.SubmarineData(true, DeepSeasCompat.depth(p), DeepSeasCompat.limit(p), DeepSeasCompat.suited(p), out);
	}

	/** Change key: everything shown except the exact age, of which only "never seen" counts. */
	private static String key(Packets.SubmarineData d) {
		// Fields are joined with '|' so that neighbouring values cannot run together into the same
		// key.
		StringBuilder b = new StringBuilder().append(d.supported()).append('|').append(d.depth()).append('|').append(d.limit());
		for (Packets.SubEntry e : d.subs()) b.append('|').append(e.id()).append(e.name()).append(e.live())
				.append(e.depth()).append(',').append(e.crush()).append(',').append(e.cracks())
				.append(e.breached()).append(e.pressurized()).append(e.age() < 0);
		return b.toString();
	}

	/**
	 * Links the submarine the given barometer belongs to. An existing link to the same submarine gets the new
	 * barometer position; a new link takes its name from the barometer.
	 */
	public static void link(ServerPlayer p, ServerLevel level, BlockPos barometer) {
		// When Deep Seas is unavailable, the player is told only if the compat is broken;
		// otherwise nothing happens.
		if (!DeepSeasCompat.available()) {
			if (DeepSeasCompat.broken()) PhoneService.notice(p, "notice.sub_unsupported");
			return;
		}
		if (Jammers.refuse(p)) return;
		// A null id means the barometer is not aboard a submarine.
		UUID sub = DeepSeasCompat.submarineAt(level, barometer);
		if (sub == null) { PhoneService.notice(p, "notice.sub_not_aboard"); return; }

		Links links = Links.get(p.server);
		List<Link> mine = links.list(p.getUUID());
		// Relinking the same submarine keeps its name and last readings and only moves the
		// barometer.
		for (Link l : mine) if (l.sub.equals(sub)) {
			// immutable() keeps the saved position from changing if the caller passed a mutable
			// position.
			l.dimension = level.dimension().location(); l.barometer = barometer.immutable();
			links.setDirty();
			PhoneService.notice(p, "notice.sub_already", display(l, mine));
			send(p, true); return;
		}
		// The cap is checked after the relink case, so a full list can still update an existing
		// link.
		if (mine.size() >= MAX_LINKS) { PhoneService.notice(p, "notice.sub_full", MAX_LINKS); return; }

		Link l = new Link(sub, level.dimension().location(), barometer.immutable(),
				clean(DeepSeasCompat.barometerName(level, barometer)));
		mine.add(l);
		links.setDirty();
		PhoneService.notice(p, "notice.sub_linked", display(l, mine));
		send(p, true);
	}

	/** The link's name, or its 1-based position in the list if it has none. */
	private static String display(Link l, List<Link> list) {
		// Example: an unnamed link third in the list shows as "#3".
		return l.name.isEmpty() ? "#" + (list.indexOf(l) + 1) : l.name;
	}

	public static void rename(ServerPlayer p, UUID sub, String name) {
		Links links = Links.get(p.server);
		// Every link with that submarine id is renamed; an unknown id changes nothing but still
		// triggers a forced send.
		for (Link l : links.list(p.getUUID())) if (l.sub.equals(sub)) { l.name = clean(name); links.setDirty(); }
		send(p, true);
	}

	public static void unlink(ServerPlayer p, UUID sub) {
		Links links = Links.get(p.server);
		// setDirty is called only when a link was actually removed.
		if (links.list(p.getUUID()).removeIf(l -> l.sub.equals(sub))) links.setDirty();
		send(p, true);
	}

	/** Cleans a name and cuts it to MAX_NAME characters. */
	static String clean(String name) {
		// Null becomes empty before cleaning.
		String s = MessageStore.clean(name == null ? "" : name);
		// Whitespace left at the cut is stripped, so a cut name can be shorter than 32 characters.
		return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).strip() : s;
	}

	/**
	 * Adds a link with no cap, duplicate or compat checks.
	 */
	public static void linkForTest(MinecraftServer server, UUID player, UUID sub, ResourceLocation dimension, BlockPos barometer, String name) {
		Links links = Links.get(server);
		links.list(player).add(new Link(sub, dimension, barometer, clean(name)));
		links.setDirty();
	}

	/** The player's links after a save and load round trip, one summary string each. */
	public static List<String> reloadForTest(MinecraftServer server, UUID player) {
		// Saves the current links to a new tag and loads them back into a separate Links instance,
		// leaving the stored one untouched.
		Links reloaded = Links.load(Links.get(server).save(new CompoundTag(), server.registryAccess()), server.registryAccess());
		// Only whether seenAt is positive is reported, not the time itself.
		return reloaded.of(player).stream().map(l -> l.sub + "|" + l.name + "|" + l.depth + "|" + l.crush + "|" + (l.seenAt > 0)).toList();
	}

	public static List<UUID> linked(MinecraftServer server, UUID player) {
		return Links.get(server).of(player).stream().map(l -> l.sub).toList();
	}

	/** A linked submarine, identified by its uuid, with the barometer it is read through. */
	static final class Link {
		/**
		 * Fields other than sub are changed in place by link, rename and data, which then mark
		 * Links dirty.
		 */
		final UUID sub;
		ResourceLocation dimension; BlockPos barometer;
		String name;
		/** The last reading. */
		int depth, crush = -1, cracks; boolean breached, pressurized;
		long seenAt; // System.currentTimeMillis of the last reading, 0 if never read

		Link(UUID sub, ResourceLocation dimension, BlockPos barometer, String name) {
			this.sub = sub; this.dimension = dimension; this.barometer = barometer; this.name = name;
		}
	}

	/**
	 * Saved per player in the overworld's data storage under NAME, in the same way as
	 * StationService's log.
	 */
	static final class Links extends SavedData {
		static final String NAME = "syvalio_submarines";
		private final Map<UUID, List<Link>> links = new HashMap<>();

		static Links get(MinecraftServer server) {
			return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
		}

		/**
		 * of never creates an entry and may return an immutable empty list; list creates a mutable
		 * list and is the one to use for edits.
		 */
		List<Link> of(UUID player) { return links.getOrDefault(player, List.of()); }
		List<Link> list(UUID player) { return links.computeIfAbsent(player, k -> new ArrayList<>()); }

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			CompoundTag all = new CompoundTag();
			links.forEach((player, list) -> {
				// Players with no links are left out of the saved tag.
				if (list.isEmpty()) return;
				ListTag l = new ListTag();
				for (Link k : list) {
					CompoundTag t = new CompoundTag();
					t.putUUID("sub", k.sub);
					t.putString("dim", k.dimension.toString());
					// The barometer position is packed into one long and restored with
					// BlockPos.of.
					t.putLong("pos", k.barometer.asLong());
					t.putString("name", k.name);
					t.putInt("depth", k.depth); t.putInt("crush", k.crush); t.putInt("cracks", k.cracks);
					t.putBoolean("breached", k.breached); t.putBoolean("pressurized", k.pressurized);
					t.putLong("seen", k.seenAt);
					l.add(t);
				}
				all.put(player.toString(), l);
			});
			tag.put("links", all);
			return tag;
		}

		static Links load(CompoundTag tag, HolderLookup.Provider registries) {
			Links result = new Links();
			CompoundTag all = tag.getCompound("links");
			for (String key : all.getAllKeys()) {
				List<Link> list = new ArrayList<>();
				for (Tag raw : all.getList(key, Tag.TAG_COMPOUND)) {
					CompoundTag t = (CompoundTag) raw;
					ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
					// Entries with an unparseable dimension or no uuid are dropped, and so is
					// anything past MAX_LINKS.
					if (dim == null || !t.hasUUID("sub") || list.size() >= MAX_LINKS) continue;
					Link k = new Link(t.getUUID("sub"), dim, BlockPos.of(t.getLong("pos")), t.getString("name"));
					k.depth = t.getInt("depth"); k.crush = t.getInt("crush"); k.cracks = t.getInt("cracks");
					k.breached = t.getBoolean("breached"); k.pressurized = t.getBoolean("pressurized");
					k.seenAt = t.getLong("seen");
					list.add(k);
				}
				// A player key that is not a valid uuid is skipped instead of failing the whole
				// load.
				try { result.links.put(UUID.fromString(key), list); } catch (IllegalArgumentException ignored) {}
			}
			return result;
		}

		static final SavedData.Factory<Links> FACTORY =
				new SavedData.Factory<>(Links::new, Links::load, null);
	}
}
