/*
 * Gatekeeper for the optional garage integration. Every public query first checks available() or
 * ports(), and only then calls GarageBridge or GaragePortBridge; otherwise it returns an empty
 * list, false or GaragePort.NONE. Availability combines the Compat.GARAGE switch with a loaded-mod
 * check and a class lookup that does not initialise the API class. The lookup's result is cached
 * in static fields after the first definite answer. Site gives sites a string key shared with
 * GarageBridge, and closest trims the destination lists built there.
 */
package fr.syvalio.compat;

import fr.syvalio.network.Packets;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Optional integration with Create Garage.
 *
 * All calls into its API are confined to GarageBridge and GaragePortBridge, which are only touched once
 * the mod and its API are known to be present; otherwise every query here returns an empty result.
 */
public final class GarageCompat {
    public static final String MODID = "create_garage";

    /**
     * Null until first computed, then cached. The config switch is tested on every call before
     * this cache, so turning it off still takes effect, while the mod and class checks are not
     * repeated.
     */
    private static Boolean available;
    /** Whether the API exposes ports, used to call and store vehicles. */
    private static Boolean ports;

    /** At most this many destinations are kept per vehicle, the closest ones. */
    static final int MAX_DESTS = 24;

    private GarageCompat() {}

    public static boolean available() {
        if (!Compat.GARAGE.on()) return false;
        if (available == null) {
            // Before the mod list exists the answer is false and is not cached, so a later call
            // tries again.
            if (ModList.get() == null) return false;
            available = ModList.get().isLoaded(MODID)
                    && exists("fr.unstellary.skyport.api.GarageApi");
        }
        return available;
    }

    /** Whether the port part of the API is available. */
    public static boolean ports() {
        if (!available()) return false;
        // Looks up the nested Port class by its binary name with '$', cached the same way as
        // available.
        if (ports == null) ports = exists("fr.unstellary.skyport.api.GarageApi$Port");
        return ports;
    }

    /** Whether the API classes are present, regardless of the config switch. */
    private static boolean hasApi() {
        return exists("fr.unstellary.skyport.api.GarageApi");
    }

    private static boolean exists(String name) {
        try {
            // Passing false loads the class without running its static initialisers.
            Class.forName(name, false, GarageCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** A garage site, keyed by dimension and position. */
    public record Site(ResourceLocation dimension, BlockPos pos, String name, int range) {
        public String key() {
            return key(dimension, pos);
        }

        public static String key(ResourceLocation dimension, BlockPos pos) {
            // The key is the dimension id, a '|' and the packed BlockPos long, so equal dimension
            // and position always give equal strings.
            return dimension + "|" + pos.asLong();
        }
    }

    public static void register() {
        // Only touch GarageBridge when the API is present, otherwise loading it would fail.
        if (Compat.GARAGE.loaded() && hasApi()) GarageBridge.register();
    }

    /** Every garage site, or none if the mod is unavailable. */
    public static List<Site> sites(MinecraftServer server) {
        return available() ? GarageBridge.sites(server) : List.of();
    }

    /** Whether Create Garage allows transfers between sites. */
    public static boolean transfersEnabled() {
        return available() && GarageBridge.transfersEnabled();
    }

    /** The player's vehicles, with transfer destinations limited to the given known site keys. */
    public static List<Packets.GarageVehicle> vehicles(ServerPlayer p, Set<String> knownSites) {
        return available() ? GarageBridge.vehicles(p, knownSites) : List.of();
    }

    public static boolean transfer(ServerPlayer p, ResourceLocation dimension, UUID vehicle, BlockPos site) {
        return available() && GarageBridge.transfer(p, dimension, vehicle, site);
    }

    /** The port state for the player, or NONE when ports are unavailable. */
    public static Packets.GaragePort port(ServerPlayer p) {
        // ports() implies available(), so GaragePortBridge is reached only when both the mod and
        // the Port class are present.
        return ports() ? GaragePortBridge.port(p) : Packets.GaragePort.NONE;
    }

    /** Calls one of the player's vehicles to a place. */
    public static boolean call(ServerPlayer p, UUID vehicle, BlockPos place) {
        return ports() && GaragePortBridge.call(p, vehicle, place);
    }

    /** Stores one of the player's vehicles. */
    public static boolean store(ServerPlayer p, UUID vehicle) {
        return ports() && GaragePortBridge.store(p, vehicle);
    }

    /** The [MAX_DESTS] closest destinations, ties alphabetical. */
    static List<Packets.GarageDest> closest(List<Packets.GarageDest> all) {
        // Sorts by transfer seconds, then by String order of the name. For example, (30s, B),
        // (30s, A) and (10s, C) come out as C, A, B, and only the first MAX_DESTS are kept.
        return all.stream()
                .sorted(Comparator.comparingInt(Packets.GarageDest::seconds)
                        .thenComparing(Packets.GarageDest::name))
                .limit(MAX_DESTS)
                .toList();
    }
}
