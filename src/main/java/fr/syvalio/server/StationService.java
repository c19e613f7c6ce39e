/*
 * Keeps a saved record of which train stations each player has stood near, and uses it to decide
 * what station information that player may see. tick runs every 20 ticks and does two things: it
 * logs nearby named stations for each non-spectator player into the overworld-backed Log, and it
 * checks each player's single in-memory watch, sending one alert when the watched train stands at
 * the watched station. request gathers the visited stations, the board of a selected visited
 * station and the watched train into one packet. watch sets or clears the watch and then calls
 * request so the client shows the change.
 */
package fr.syvalio.server;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.display.GlobalTrainDisplayData;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Glob;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks which stations each player has visited (a saved log per player), serves the station list and
 * departure board for visited stations, and alerts players when a watched train reaches its station.
 */
public final class StationService {
	/**
	 * Static members only; never instantiated.
	 */
	private StationService() {}

	/** Distance in blocks from a station within which a player counts as having visited it. */
	public static final double VISIT_RANGE = 24;
	/**
	 * Counts the train currently at the station too, so a board shows at most seven predicted
	 * trains after a present one.
	 */
	public static final int MAX_DEPARTURES = 8;
	/**
	 * Caps the rows sent by request; doubled, it also caps how many station ids the Log keeps per
	 * player.
	 */
	public static final int MAX_STATIONS = 200;

	// -- stations ------------------------------------------------------------------------------

	private static List<GlobalStation> allStations() {
		// Gathers stations from every track graph into a fresh list, so callers can sort or keep
		// it without touching Create's data.
		List<GlobalStation> out = new ArrayList<>();
		for (TrackGraph g : Create.RAILWAYS.trackNetworks.values()) out.addAll(g.getPoints(EdgePointType.STATION));
		return out;
	}

	/**
	 * Searches each graph in turn and returns the first hit; a null id or an id found in no graph
	 * gives null.
	 */
	private static GlobalStation station(UUID id) {
		if (id == null) return null;
		for (TrackGraph g : Create.RAILWAYS.trackNetworks.values()) {
			GlobalStation s = g.getPoint(EdgePointType.STATION, id);
			if (s != null) return s;
		}
		return null;
	}

	// -- tick ----------------------------------------------------------------------------------

	/** Runs once a second: records visits of players near stations, then fires and clears watches. */
	public static void tick(MinecraftServer server) {
		// Works only on ticks that are multiples of 20, which is once a second at the normal 20
		// ticks per second.
		if (server.getTickCount() % 20 != 0) return;
		List<GlobalStation> stations = null;
		Log log = null;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (p.isSpectator()) continue;
			// Stations and the log are fetched only once a non-spectator player is found, so an
			// empty server never scans the graphs.
			if (stations == null) {
				stations = allStations();
				log = Log.get(server);
			}
			for (GlobalStation s : stations) {
				BlockPos pos = s.getBlockEntityPos();
				// Stations without a block entity position or a name are never logged.
				if (pos == null || s.name == null) continue;
				if (!p.level().dimension().equals(s.getBlockEntityDimension())) continue;
				// Compares squared distances to skip a square root: 24 squared is 576, so a player
				// 20 blocks from the block centre (400) counts and one 25 blocks away (625) does
				// not.
				if (pos.distToCenterSqr(p.position()) <= VISIT_RANGE * VISIT_RANGE) log.visit(p.getUUID(), s.id);
			}
		}

		// An explicit iterator lets entries be removed while the map is walked.
		Iterator<Map.Entry<UUID, Watch>> it = WATCHES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Watch> e = it.next();
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			Train train = Create.RAILWAYS.trains.get(e.getValue().train());
			// A watch is dropped once its player is offline or its train no longer exists.
			if (p == null || train == null) { it.remove(); continue; }
			GlobalStation at = train.getCurrentStation();
			// While the train is elsewhere or moving, the watch stays and is checked again next
			// second.
			if (at == null || !at.id.equals(e.getValue().station())) continue;
			it.remove();
			if (Tablets.find(p).isEmpty() || Jammers.isJammed(p)) continue; // the watch is used up even if the alert can't be delivered
			PacketDistributor.sendToPlayer(p, new Packets.TrainAlert(train.name.getString(), e.getValue().stationName()));
		}
	}

	/**
	 * Watches live only in memory and end when the player leaves.
	 */
	public static void onLogout(ServerPlayer p) { WATCHES.remove(p.getUUID()); }

	// -- requests ------------------------------------------------------------------------------

	/** Sends the visited stations, and the board of the selected one if it has been visited. */
	public static void request(ServerPlayer p, UUID selected) {
		// When Jammers.refuse returns true, no data is sent at all.
		if (Jammers.refuse(p)) return;
		// A player with no log gets an empty set, so they receive an empty list and no board.
		Set<UUID> visited = Log.get(p.server).of(p.getUUID());

		List<Packets.StationRow> rows = new ArrayList<>();
		for (GlobalStation s : allStations()) {
			if (!visited.contains(s.id)) continue;
			if (s.name == null) continue;
			BlockPos pos = s.getBlockEntityPos();
			boolean here = pos != null && p.level().dimension().equals(s.getBlockEntityDimension());
			// A distance of -1 marks a station in another dimension or without a position;
			// otherwise it is truncated to whole blocks, for example a squared distance of 50
			// gives 7.
			int dist = here ? (int) Math.sqrt(pos.distToCenterSqr(p.position())) : -1;
			rows.add(new Packets.StationRow(s.id, s.name, dist));
			// The cap is applied before sorting, so with over 200 visited stations the rows kept
			// follow graph order, not name order.
			if (rows.size() >= MAX_STATIONS) break;
		}
		rows.sort(Comparator.comparing(Packets.StationRow::name, String.CASE_INSENSITIVE_ORDER));

		// A selection counts only if the player has visited it; an unvisited or unknown id yields
		// no board and a null selected id.
		GlobalStation sel = selected != null && visited.contains(selected) ? station(selected) : null;
		List<Packets.Departure> board = sel == null ? List.of() : board(sel);
		// The watched train is only reported when it belongs to the selected station.
		Watch w = WATCHES.get(p.getUUID());
		UUID watched = w != null && sel != null && w.station().equals(sel.id) ? w.train() : null;

		PacketDistributor.sendToPlayer(p, new Packets.StationData(rows, sel == null ? null : sel.id, board, watched));
	}

	/**
	 * The train currently at the station (state 1), followed by Create's display predictions whose destination
	 * is the station's name or a glob matching it (state 2 for derailed trains, 0 otherwise).
	 */
	private static List<Packets.Departure> board(GlobalStation s) {
		List<Packets.Departure> out = new ArrayList<>();
		Train present = s.getPresentTrain();
		// The present train comes first, with an empty destination, 0 ticks and state 1.
		if (present != null) out.add(new Packets.Departure(present.id, present.name.getString(), "", 0, Packets.TRAIN_AT_PLATFORM));

		List<GlobalTrainDisplayData.TrainDeparturePrediction> sorted = new ArrayList<>();
		for (Map.Entry<String, Collection<GlobalTrainDisplayData.TrainDeparturePrediction>> e : GlobalTrainDisplayData.statusByDestination.entrySet())
			if (e.getKey().equals(s.name) || matches(s.name, e.getKey())) sorted.addAll(e.getValue());
		if (!sorted.isEmpty()) {
			// A null comparator sorts by the predictions' own natural ordering.
			sorted.sort(null);
			for (GlobalTrainDisplayData.TrainDeparturePrediction pr : sorted) {
				if (out.size() >= MAX_DEPARTURES) break;
				// Skips predictions with no train, and the present train, which is already listed.
				if (pr.train == null || pr.train == present) continue;
				// A train listed under several matching destinations appears only once, at its
				// first position in sorted order.
				if (out.stream().anyMatch(d -> d.train().equals(pr.train.id))) continue;
				String to = pr.scheduleTitle == null ? "" : pr.scheduleTitle.getString();
				int state = pr.train.derailed ? Packets.TRAIN_DERAILED : Packets.TRAIN_COMING;
				out.add(new Packets.Departure(pr.train.id, pr.train.name.getString(), to, pr.ticks, state));
			}
		}
		return out;
	}

	/** True if the filter contains a '*' and, as a glob, matches the name. */
	private static boolean matches(String name, String filter) {
		// Filters without '*' are handled by the exact-name test in board, so here they never
		// match.
		if (!filter.contains("*")) return false;
		// A filter that fails to convert or compile counts as no match instead of throwing.
		try { return name.matches(Glob.toRegexPattern(filter, "")); } catch (RuntimeException e) { return false; }
	}

	// -- watches -------------------------------------------------------------------------------

	/** One watched train per player. */
	private record Watch(UUID station, UUID train, String stationName) {}
	/**
	 * Keyed by player uuid, so a new watch replaces the old one; nothing here is saved.
	 */
	private static final Map<UUID, Watch> WATCHES = new HashMap<>();

	public static void watch(ServerPlayer p, UUID stationId, UUID trainId, boolean on) {
		// Turning a watch off does not check the station id; the refresh that follows shows a
		// board only if that station was visited.
		if (!on) {
			WATCHES.remove(p.getUUID());
			PhoneService.notice(p, "notice.train_watch_off");
			request(p, stationId);
			return;
		}
		// Only stations the player has visited, and only trains that still exist.
		GlobalStation s = Log.get(p.server).of(p.getUUID()).contains(stationId) ? station(stationId) : null;
		Train t = Create.RAILWAYS.trains.get(trainId);
		if (s == null || t == null) return;
		// The station name is stored when the watch is set, and the alert uses that stored name.
		WATCHES.put(p.getUUID(), new Watch(s.id, t.id, s.name));
		PhoneService.notice(p, "notice.train_watch_on", t.name.getString(), s.name);
		// Resends the data so the client sees the new watched train.
		request(p, stationId);
	}

	/** Records a visit directly, without the player standing at the station. */
	public static void visit(MinecraftServer server, UUID player, UUID station) { Log.get(server).visit(player, station); }

	// -- storage -------------------------------------------------------------------------------

	/** Per player, the ids of the stations they have visited, saved with the overworld. */
	public static final class Log extends SavedData {
		/**
		 * Key under which the data is stored in the overworld's data storage.
		 */
		static final String NAME = "syvalio_stations";

		/**
		 * LinkedHashSet keeps the order of first visits, which is also the order saved and loaded.
		 */
		private final Map<UUID, Set<UUID>> visited = new HashMap<>();

		static Log get(MinecraftServer server) {
			// Loads the data through FACTORY the first time and returns the same instance
			// afterwards; it always uses the overworld, so visits from every dimension share one
			// log.
			return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
		}

		/**
		 * For unknown players this returns an empty immutable set, so callers must only read it.
		 */
		Set<UUID> of(UUID player) { return visited.getOrDefault(player, Set.of()); }

		void visit(UUID player, UUID station) {
			Set<UUID> set = visited.computeIfAbsent(player, k -> new LinkedHashSet<>());
			// Once 400 ids are stored, new stations are ignored while those already stored stay.
			if (set.size() >= MAX_STATIONS * 2) return; // at most 400 stations per player
			// setDirty is called only for a new id, so the once-a-second visits to a known station
			// do not trigger saves.
			if (set.add(station)) setDirty();
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			// Each player uuid string maps to a list of int-array uuid tags.
			CompoundTag all = new CompoundTag();
			visited.forEach((player, set) -> {
				ListTag l = new ListTag();
				for (UUID u : set) l.add(NbtUtils.createUUID(u));
				all.put(player.toString(), l);
			});
			tag.put("visited", all);
			return tag;
		}

		static Log load(CompoundTag tag, HolderLookup.Provider registries) {
			Log log = new Log();
			CompoundTag all = tag.getCompound("visited");
			for (String key : all.getAllKeys()) {
				Set<UUID> set = new LinkedHashSet<>();
				// Reads the list with TAG_INT_ARRAY elements, the form NbtUtils.createUUID writes.
				for (Tag t : all.getList(key, Tag.TAG_INT_ARRAY)) set.add(NbtUtils.loadUUID(t));
				log.visited.put(UUID.fromString(key), set);
			}
			return log;
		}

		/**
		 * Log::new serves when nothing is stored, Log::load when data exists; no data fixer type
		 * is given.
		 */
		static final SavedData.Factory<Log> FACTORY =
				new SavedData.Factory<>(Log::new, Log::load, null);
	}
}
