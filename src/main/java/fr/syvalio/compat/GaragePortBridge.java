/*
 * Builds the GaragePort packet from the API's port for one player. The packet holds a status code,
 * the list of places, each vehicle's callable spots given as indices into that list, and the
 * storable vehicles, with each list capped at 128. call and store pass straight through to the
 * API.
 */
package fr.syvalio.compat;

import fr.syvalio.network.Packets;
import fr.unstellary.skyport.api.GarageApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Reads Create Garage's port for a player and converts it to packet records, and forwards call and store requests. */
final class GaragePortBridge {
    private GaragePortBridge() {}

    static Packets.GaragePort port(ServerPlayer p) {
        GarageApi.Port port = GarageApi.port(p);
        // A player without a port gets NONE, the same result as when ports are unavailable.
        if (port == null) return Packets.GaragePort.NONE;
        // Storage is tested first: missing storage gives 2, storage without a terminal gives 1,
        // and both present gives 3.
        int status = !port.storage() ? 2 : !port.terminal() ? 1 : 3;
        // Index each place by position so callable spots can refer to it by its position in the list.
        List<Packets.GaragePlace> places = new ArrayList<>();
        Map<BlockPos, Integer> index = new HashMap<>();
        for (GarageApi.Place x : port.places()) {
            if (places.size() >= 128) break;
            // The index is taken before the add, so it equals the place's list position; a
            // repeated position keeps the later index.
            index.put(x.pos(), places.size());
            // The first failing test wins: unknown gives 3, not free gives 1, not allowed gives 2,
            // otherwise 0.
            int state = !x.known() ? 3 : !x.free() ? 1 : !x.allowed() ? 2 : 0;
            places.add(new Packets.GaragePlace(x.pos(), clip(x.name()), x.x0(), x.z0(), x.x1(), x.z1(),
                    x.sx(), x.sy(), x.sz(), state, x.personal()));
        }
        List<Packets.GarageSpots> callable = new ArrayList<>();
        for (Map.Entry<UUID, List<BlockPos>> e : port.callable().entrySet()) {
            if (callable.size() >= 128) break;
            callable.add(new Packets.GarageSpots(e.getKey(),
                    e.getValue().stream().map(index::get).filter(Objects::nonNull).toList()));
        }
        return new Packets.GaragePort(status, clip(port.name()),
                List.copyOf(places), callable,
                port.storable().stream().limit(128).toList());
    }

    static boolean call(ServerPlayer p, UUID vehicle, BlockPos place) {
        return GarageApi.call(p, vehicle, place);
    }

    static boolean store(ServerPlayer p, UUID vehicle) {
        return GarageApi.store(p, vehicle);
    }

    private static String clip(String s) {
        return s == null ? "" : (s.length() > 64 ? s.substring(0, 64) : s);
    }
}
