/*
 * Stand-in for the garage mod's API: spaceport sites, players' vehicles with their states, and one
 * port per player with its places. transfer, call and store change the vehicles; a transfer or a
 * call takes time (server ticks) and then posts a GarageEvent (ARRIVED, READY) for the owner.
 *
 * World-file section "garage" (read at first use):
 * {
 *   "transfers": true,
 *   "sites": [ {"name": "Port-Nord", "dimension": "minecraft:overworld", "pos": [0, 64, 0], "range": 64} ],
 *   "vehicles": [ {"id": "<uuid, optional>", "name": "Aurore", "owner": "<player name>", "kind": 0, "size": "M",
 *                  "x": 14, "y": 6, "z": 12, "blocks": 1842, "dimension": "minecraft:overworld",
 *                  "state": "stored", "site": [0, 64, 0], "where": "Port-Nord", "fee": 0,
 *                  "fee_item": "item.minecraft.emerald", "crew": ["Alex"]} ],
 *   "ports": { "<player name>": {"name": "Port-Nord", "site": [0, 64, 0], "storage": true, "terminal": true,
 *              "prepare_seconds": 20,
 *              "places": [ {"name": "H1", "pos": [0, 64, 0], "x0": 0, "z0": 0, "x1": 17, "z1": 21,
 *                           "sx": 18, "sy": 10, "sz": 22, "known": true, "allowed": true, "personal": false} ]} }
 * }
 * States: stored, transfer, preparing, ready, parked, impounded, arriving, departing. A stored
 * vehicle whose site is the port's site can be called to a known, allowed, free place it fits in
 * (x, y, z within sx, sy, sz); a ready or parked vehicle on one of the port's places can be stored.
 * The host's `event impound VEHICLE` takes a vehicle to the pound (impound), which posts IMPOUNDED.
 */
package fr.unstellary.skyport.api;

import static host.WorldFile.array;
import static host.WorldFile.bool;
import static host.WorldFile.integer;
import static host.WorldFile.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class GarageApi {
    /** Blocks a transferred vehicle covers per second. */
    private static final int BLOCKS_PER_SECOND = 8;

    public enum State {
        STORED, TRANSFER, PREPARING, READY, PARKED, IMPOUNDED, ARRIVING, DEPARTING
    }

    public record Site(ResourceKey<Level> dimension, BlockPos pos, String name, int range) {
    }

    public record Vehicle(UUID id, String name, String owner, int kind, String size, int x, int y, int z, int blocks,
                          ResourceKey<Level> dimension, State state, BlockPos site, String where, String transferTo,
                          int seconds, int fee, String feeItem, List<String> crew) {
    }

    public record Place(BlockPos pos, String name, int x0, int z0, int x1, int z1, int sx, int sy, int sz,
                        boolean known, boolean free, boolean allowed, boolean personal) {
    }

    public record Port(String name, boolean storage, boolean terminal, List<Place> places,
                       Map<UUID, List<BlockPos>> callable, List<UUID> storable) {
    }

    /** A vehicle as the garage keeps it. */
    private static final class Car {
        UUID id;
        String name, owner, size, where, transferTo = "", feeItem;
        int kind, x, y, z, blocks, fee;
        ResourceKey<Level> dimension;
        State state;
        BlockPos site, target, place;
        List<String> crew;
        /** Tick at which the running transfer or preparation ends, or -1. */
        long doneTick = -1;
    }

    private record PortSpec(String name, BlockPos site, boolean storage, boolean terminal,
                            int prepareSeconds, List<Place> places) {
    }

    private static boolean loaded;
    private static boolean transfers;
    private static final List<Site> SITES = new ArrayList<>();
    private static final List<Car> CARS = new ArrayList<>();
    private static final Map<String, PortSpec> PORTS = new LinkedHashMap<>();

    private GarageApi() {}

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        JsonObject json = host.WorldFile.section("garage");
        transfers = !json.has("transfers") || json.get("transfers").getAsBoolean();
        for (JsonElement e : array(json, "sites")) {
            JsonObject s = e.getAsJsonObject();
            SITES.add(new Site(dimension(s), pos(s.getAsJsonArray("pos")), str(s, "name", ""), integer(s, "range", 64)));
        }
        for (JsonElement e : array(json, "vehicles")) {
            JsonObject v = e.getAsJsonObject();
            Car c = new Car();
            c.id = v.has("id") ? UUID.fromString(v.get("id").getAsString()) : UUID.randomUUID();
            c.name = str(v, "name", "");
            c.owner = str(v, "owner", "");
            c.kind = integer(v, "kind", 0);
            c.size = str(v, "size", "M");
            c.x = integer(v, "x", 1);
            c.y = integer(v, "y", 1);
            c.z = integer(v, "z", 1);
            c.blocks = integer(v, "blocks", 0);
            c.dimension = dimension(v);
            c.state = State.valueOf(str(v, "state", "stored").toUpperCase(Locale.ROOT));
            c.site = v.has("site") ? pos(v.getAsJsonArray("site")) : BlockPos.ZERO;
            c.where = str(v, "where", "");
            c.fee = integer(v, "fee", 0);
            c.feeItem = str(v, "fee_item", "item.minecraft.emerald");
            c.crew = new ArrayList<>();
            for (JsonElement m : array(v, "crew")) c.crew.add(m.getAsString());
            CARS.add(c);
        }
        JsonObject ports = json.has("ports") ? json.getAsJsonObject("ports") : new JsonObject();
        for (String owner : ports.keySet()) {
            JsonObject p = ports.getAsJsonObject(owner);
            List<Place> places = new ArrayList<>();
            for (JsonElement e : array(p, "places")) {
                JsonObject q = e.getAsJsonObject();
                places.add(new Place(pos(q.getAsJsonArray("pos")), str(q, "name", ""), integer(q, "x0", 0), integer(q, "z0", 0),
                        integer(q, "x1", 0), integer(q, "z1", 0), integer(q, "sx", 1), integer(q, "sy", 1), integer(q, "sz", 1),
                        bool(q, "known", true), true, bool(q, "allowed", true), bool(q, "personal", false)));
            }
            PORTS.put(owner, new PortSpec(str(p, "name", ""), p.has("site") ? pos(p.getAsJsonArray("site")) : BlockPos.ZERO,
                    bool(p, "storage", true), bool(p, "terminal", true), integer(p, "prepare_seconds", 20), places));
        }
    }

    public static boolean transfersEnabled() {
        load();
        return transfers;
    }

    public static synchronized List<Site> sites(MinecraftServer server) {
        load();
        settle(server);
        return List.copyOf(SITES);
    }

    public static synchronized List<Vehicle> vehicles(ServerPlayer player) {
        load();
        settle(player.server);
        long now = player.server.getTickCount();
        List<Vehicle> out = new ArrayList<>();
        for (Car c : CARS) {
            if (!owns(player, c)) continue;
            int seconds = c.doneTick < 0 ? -1 : (int) Math.max(0, (c.doneTick - now + 19) / 20);
            out.add(new Vehicle(c.id, c.name, c.owner, c.kind, c.size, c.x, c.y, c.z, c.blocks, c.dimension, c.state,
                    c.site, c.where, c.transferTo, seconds, c.fee, c.feeItem, List.copyOf(c.crew)));
        }
        return out;
    }

    public static int transferSeconds(BlockPos from, BlockPos to) {
        return Math.max(5, (int) Math.round(Math.sqrt(from.distSqr(to)) / BLOCKS_PER_SECOND));
    }

    /** Sends a stored vehicle to another site of its dimension. */
    public static synchronized boolean transfer(ServerPlayer player, ResourceKey<Level> dimension, UUID vehicle, BlockPos site) {
        load();
        Car c = car(player, vehicle);
        Site target = SITES.stream().filter(s -> s.dimension().equals(dimension) && s.pos().equals(site)).findFirst().orElse(null);
        if (!transfers || c == null || target == null || c.state != State.STORED
                || !c.dimension.equals(dimension) || c.site.equals(site)) return false;
        c.state = State.TRANSFER;
        c.transferTo = target.name();
        c.target = target.pos();
        c.doneTick = player.server.getTickCount() + 20L * transferSeconds(c.site, site);
        return true;
    }

    /** The player's port, with free places and what can be called or stored now; null without one. */
    public static synchronized Port port(ServerPlayer player) {
        load();
        settle(player.server);
        PortSpec spec = portOf(player);
        if (spec == null) return null;
        List<Place> places = new ArrayList<>();
        for (Place q : spec.places()) {
            boolean free = CARS.stream().noneMatch(c -> q.pos().equals(c.place));
            places.add(new Place(q.pos(), q.name(), q.x0(), q.z0(), q.x1(), q.z1(), q.sx(), q.sy(), q.sz(),
                    q.known(), free, q.allowed(), q.personal()));
        }
        Map<UUID, List<BlockPos>> callable = new LinkedHashMap<>();
        List<UUID> storable = new ArrayList<>();
        for (Car c : CARS) {
            if (!owns(player, c)) continue;
            if (c.state == State.STORED && c.site.equals(spec.site())) {
                callable.put(c.id, places.stream().filter(q -> q.known() && q.allowed()
                        && c.x <= q.sx() && c.y <= q.sy() && c.z <= q.sz()).map(Place::pos).toList());
            }
            if ((c.state == State.READY || c.state == State.PARKED) && places.stream().anyMatch(q -> q.pos().equals(c.place))) {
                storable.add(c.id);
            }
        }
        return new Port(spec.name(), spec.storage(), spec.terminal(), places, callable, storable);
    }

    /** Calls a stored vehicle out to a free place of the port (the first fitting one when place is null). */
    public static synchronized boolean call(ServerPlayer player, UUID vehicle, BlockPos place) {
        Port port = port(player);
        Car c = car(player, vehicle);
        if (port == null || c == null || !port.storage() || !port.terminal() || !port.callable().containsKey(vehicle)) return false;
        Place target = port.places().stream()
                .filter(q -> q.free() && port.callable().get(vehicle).contains(q.pos()) && (place == null || q.pos().equals(place)))
                .findFirst().orElse(null);
        if (target == null) return false;
        c.state = State.PREPARING;
        c.place = target.pos();
        c.where = target.name();
        c.doneTick = player.server.getTickCount() + 20L * portOf(player).prepareSeconds();
        return true;
    }

    /** Puts a vehicle standing on one of the port's places back into the port's storage. */
    public static synchronized boolean store(ServerPlayer player, UUID vehicle) {
        Port port = port(player);
        Car c = car(player, vehicle);
        if (port == null || c == null || !port.storage() || !port.storable().contains(vehicle)) return false;
        PortSpec spec = portOf(player);
        c.state = State.STORED;
        c.place = null;
        c.site = spec.site();
        c.where = spec.name();
        c.doneTick = -1;
        return true;
    }

    /** Takes the named vehicle to the pound where it is, telling its owner; false when there is none. */
    public static synchronized boolean impound(MinecraftServer server, String vehicle) {
        load();
        Car c = CARS.stream().filter(x -> x.name.equals(vehicle)).findFirst().orElse(null);
        if (c == null) return false;
        c.state = State.IMPOUNDED;
        c.place = null;
        c.transferTo = "";
        c.doneTick = -1;
        ServerPlayer owner = server.getPlayerList().getPlayerByName(c.owner);
        if (owner != null) GarageEvent.fire(owner.getUUID(), GarageEvent.Kind.IMPOUNDED, c.name, c.where);
        return true;
    }

    /** Ends the transfers and preparations whose time is up, telling their owners. */
    private static void settle(MinecraftServer server) {
        long now = server.getTickCount();
        for (Car c : CARS) {
            if (c.doneTick < 0 || now < c.doneTick) continue;
            c.doneTick = -1;
            GarageEvent.Kind kind;
            if (c.state == State.TRANSFER) {
                c.state = State.STORED;
                c.site = c.target;
                c.where = c.transferTo;
                c.transferTo = "";
                kind = GarageEvent.Kind.ARRIVED;
            } else if (c.state == State.PREPARING) {
                c.state = State.READY;
                kind = GarageEvent.Kind.READY;
            } else {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayerByName(c.owner);
            if (owner != null) GarageEvent.fire(owner.getUUID(), kind, c.name, c.where);
        }
    }

    private static boolean owns(ServerPlayer player, Car c) {
        return c.owner.equals(player.getGameProfile().getName()) || c.owner.equals(player.getUUID().toString());
    }

    private static Car car(ServerPlayer player, UUID id) {
        return CARS.stream().filter(c -> c.id.equals(id) && owns(player, c)).findFirst().orElse(null);
    }

    private static PortSpec portOf(ServerPlayer player) {
        PortSpec p = PORTS.get(player.getGameProfile().getName());
        return p != null ? p : PORTS.get(player.getUUID().toString());
    }

    private static ResourceKey<Level> dimension(JsonObject o) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(str(o, "dimension", "minecraft:overworld")));
    }

    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }
}
