/*
 * Serves the tablet's garage screens and keeps a saved record of the spaceports each player has
 * visited. tick runs every UPDATE_TICKS ticks and logs each non-spectator standing within range of
 * a site in his own dimension into Log; tryTransfer later accepts only sites found in that log.
 * Client requests are throttled per player through lastAsk, while call, store and transfer always
 * answer with fresh lists. Every action and reply first passes the offline gate, so nothing
 * reaches a player without the compat, a tablet and no refusing jammer.
 */
package fr.syvalio.server;

import fr.syvalio.compat.GarageCompat;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Garage access from the tablet: listing, calling, storing and transferring vehicles through the
 * garage compat, and remembering which spaceports each player has visited.
 */
public final class GarageService {
    /** How often, in ticks, player positions are checked against the sites. */
    private static final int UPDATE_TICKS = 20;

    /** Largest distance from a site that still counts as a visit. */
    public static final int VISIT_RANGE = 128;

    public static final int MAX_VEHICLES = 100;

    /** Cap on spaceports remembered per player. */
    private static final int MAX_SITES = 400;

    private GarageService() {}

    public static void tick(MinecraftServer server) {
        // Runs at ticks 10, 30, 50 and so on, offset by ten from the multiples of 20.
        if (!GarageCompat.available() || server.getTickCount() % UPDATE_TICKS != 10) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        /* Read the sites once for every player. */
        List<GarageCompat.Site> sites = GarageCompat.sites(server);
        // Returning before Log.get means the saved log is not loaded while there are no sites.
        if (sites.isEmpty()) return;
        Log log = Log.get(server);

        for (ServerPlayer p : players) {
            /* Spectators never count as visiting. */
            if (p.isSpectator()) continue;

            for (GarageCompat.Site s : sites) {
                if (!p.level().dimension().location().equals(s.dimension())) continue;
                // Example: a site with range 200 is capped to 128, so the player must be within a
                // squared distance of 16384 from the site block's centre; a site with range 40
                // keeps 40.
                double range = Math.min(VISIT_RANGE, s.range());
                /* The site's own range, capped at VISIT_RANGE. */
                if (s.pos().distToCenterSqr(p.position()) <= range * range) {
                    // One pass may log several sites. Standing at a known site again costs
                    // nothing, because visit marks the data dirty only for a new site.
                    log.visit(p.getUUID(), s.key());
                }
            }
        }
    }

    /** Minimum ticks between two answers to the same question. */
    private static final int COOLDOWN = 5;

    /** Last tick each question was answered, per player: slot 0 the garage list, slot 1 the port.
     Cleared through {@link #forget}. */
    private static final Map<UUID, int[]> lastAsk = new HashMap<>();

    /** Is this question asked too soon after the one before it? Records the asking when it is not. */
    private static boolean tooSoon(ServerPlayer p, int what) {
        int now = p.server.getTickCount();
        int[] last = lastAsk.computeIfAbsent(p.getUUID(), k -> new int[]{-100, -100});
        // The starting values of -100 let the first ask through. With last at 100, asks at ticks
        // 101 to 104 are refused and one at 105 passes. A refused ask does not move last, so
        // repeated asking does not lengthen the wait. The now >= last test lets an ask through
        // whenever the tick count is below the recorded tick.
        if (now - last[what] < COOLDOWN && now >= last[what]) return true;
        last[what] = now;
        return false;
    }

    /** Drops the per-player throttle state kept in {@link #lastAsk}. */
    public static void forget(UUID player) { lastAsk.remove(player); }

    /** Send the player's garage list. Throttled. */
    public static void request(ServerPlayer p) {
        // Slot 0 belongs to this view alone, so list and port requests are throttled
        // independently.
        if (tooSoon(p, 0)) return;
        send(p);
    }

    /** Send the player's port view. Throttled. */
    public static void requestPort(ServerPlayer p) {
        if (tooSoon(p, 1)) return;
        sendPort(p);
    }

    /** Gate shared by everything here: the compat is available, a tablet is carried, and no
     jammer refuses the player. */
    private static boolean offline(ServerPlayer p) {
        // This also guards send and sendPort, so the unconditional refreshes in call, store and
        // transfer send nothing to a player who fails the gate.
        return !GarageCompat.available()
                || Tablets.find(p).isEmpty()
                || Jammers.refuse(p);
    }

    private static void sendPort(ServerPlayer p) {
        if (offline(p)) return;
        PacketDistributor.sendToPlayer(p, GarageCompat.port(p));
    }

    /** Call a vehicle to a place. The lists are sent back in every case, so they cannot go stale. */
    public static void call(ServerPlayer p, UUID vehicle, BlockPos place) {
        // The notice appears only when the compat accepted the call; both refreshes are sent
        // either way and are not throttled.
        if (tryCall(p, vehicle, place)) PhoneService.notice(p, "notice.garage_call");
        send(p);
        sendPort(p);
    }

    /** The decision alone: true if the compat accepted the call. */
    public static boolean tryCall(ServerPlayer p, UUID vehicle, BlockPos place) {
        if (offline(p)) return false;
        return GarageCompat.call(p, vehicle, place);
    }

    /** Store a vehicle. The lists are sent back in every case. */
    public static void store(ServerPlayer p, UUID vehicle) {
        // Same pattern as call: a notice on success, and both views sent again regardless.
        if (tryStore(p, vehicle)) PhoneService.notice(p, "notice.garage_store");
        send(p);
        sendPort(p);
    }

    /** The decision alone: true if the compat accepted the store. */
    public static boolean tryStore(ServerPlayer p, UUID vehicle) {
        if (offline(p)) return false;
        return GarageCompat.store(p, vehicle);
    }

    /** Send the player his vehicles, the known ports and whether transfers are enabled. */
    private static void send(ServerPlayer p) {
        if (offline(p)) return;
        // GarageCompat.vehicles receives the player's visited-site keys along with the player.
        List<Packets.GarageVehicle> list = GarageCompat.vehicles(p, Log.get(p.server).of(p.getUUID()));
        PacketDistributor.sendToPlayer(p, new Packets.GarageData(GarageCompat.transfersEnabled(), GarageCompat.ports(), list));
    }

    // --- Server → client alerts ---

    /** Tell a player about something that happened to one of his vehicles. Nothing is sent when he is
     not online, carries no tablet or is jammed. {@code kind} is an i18n key; the two strings name the
     vehicle and the place, and are clipped to 64 characters. */
    public static void alert(UUID player, String kind, String vehicle, String where) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(player);
        // This check uses Jammers.isJammed rather than refuse, and does not require the compat to
        // be available.
        if (p == null || Tablets.find(p).isEmpty() || Jammers.isJammed(p)) return;
        PacketDistributor.sendToPlayer(p, new Packets.GarageAlert(kind, clip(vehicle), clip(where)));
    }

    /**
     * Cuts by UTF-16 units, so a 70-character name keeps its first 64.
     */
    private static String clip(String s) { return s.length() > 64 ? s.substring(0, 64) : s; }

    // --- Moving a vehicle to another site ---

    /** Move one of your vehicles to a site. The list is sent back in every case. */
    public static void transfer(ServerPlayer p, UUID vehicle, ResourceLocation dimension, BlockPos site) {
        if (tryTransfer(p, vehicle, dimension, site)) PhoneService.notice(p, "notice.garage_transfer");
        // Only the garage list is sent again here, not the port view.
        send(p);
    }

    /** The decision alone: transfers must be enabled and the target site visited by the player. */
    public static boolean tryTransfer(ServerPlayer p, UUID vehicle, ResourceLocation dimension, BlockPos site) {
        if (offline(p)) return false;
        // This is the only refusal that tells the player why; an unvisited site or a compat
        // refusal returns false with no notice.
        if (!GarageCompat.transfersEnabled()) { PhoneService.notice(p, "notice.garage_no_transfer"); return false; }
        // The key is rebuilt with GarageCompat.Site.key from the requested dimension and position,
        // and it must be among the keys logged by tick.
        if (!Log.get(p.server).of(p.getUUID()).contains(
                GarageCompat.Site.key(dimension, site))) return false;
        return GarageCompat.transfer(p, dimension, vehicle, site);
    }

    // --- Visited sites ---

    /**
     * The spaceports each player has visited, saved with the overworld's data.
     */
    public static final class Log extends SavedData {
        static final String NAME = "syvalio_spaceports";

        /** Player → the ports he has walked up to. */
        private final Map<UUID, Set<String>> visited = new HashMap<>();

        static final SavedData.Factory<Log> FACTORY = new SavedData.Factory<>(Log::new, Log::load, null);

        static Log get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
        }

        /**
         * Like ContactBook.of, this returns the live set or an immutable empty one.
         */
        Set<String> of(UUID player) { return visited.getOrDefault(player, Set.of()); }

        /** Record a player standing at a port. Dirty only the first time a site is added. */
        void visit(UUID player, String site) {
            Set<String> set = visited.computeIfAbsent(player, k -> new LinkedHashSet<>());
            // Once a player holds MAX_SITES sites, new ones are dropped without notice, and
            // earlier ones are never evicted.
            if (set.size() < MAX_SITES && set.add(site)) setDirty();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag all = new CompoundTag();
            visited.forEach((player, set) -> {
                ListTag l = new ListTag();
                for (String s : set) l.add(StringTag.valueOf(s));
                // Every player is written, even one with an empty set.
                all.put(player.toString(), l);
            });
            tag.put("visited", all);
            return tag;
        }

        static Log load(CompoundTag tag, HolderLookup.Provider registries) {
            Log log = new Log();
            CompoundTag all = tag.getCompound("visited");
            for (String key : all.getAllKeys()) {
                Set<String> set = new LinkedHashSet<>();
                // 8 is the NBT string tag id, matching the StringTag elements that save writes.
                for (Tag t : all.getList(key, 8)) set.add(t.getAsString());
                log.visited.put(UUID.fromString(key), set);
            }
            return log;
        }
    }
}
