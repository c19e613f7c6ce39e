/*
 * Translates between the garage API's types and this mod's own records and packet types. register
 * hooks the API's events onto the NeoForge bus and hands them to GarageService as plain values.
 * sites, transfersEnabled and transfer each wrap a single API query or action. vehicles is the
 * largest step: it filters sites into transfer destinations, clips every string through clip, and
 * passes the destinations to GarageCompat.closest for sorting and trimming. Every member is
 * package-private and is called from GarageCompat.
 */
package fr.syvalio.compat;

import fr.syvalio.network.Packets;
import fr.syvalio.server.GarageService;
import fr.unstellary.skyport.api.GarageApi;
import fr.unstellary.skyport.api.GarageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Calls into Create Garage's API. Only reached through GarageCompat once it has checked that the mod
 * and its API are present, so this class is never loaded otherwise.
 */
final class GarageBridge {
    private GarageBridge() {}

    static void register() {
        // Forward their events to GarageService as plain values.
        NeoForge.EVENT_BUS.addListener(GarageEvent.class, e ->
                GarageService.alert(e.player(), e.kind().name().toLowerCase(Locale.ROOT), e.vehicle(), e.where()));
    }

    /** Their sites, converted to our own type. */
    static List<GarageCompat.Site> sites(MinecraftServer server) {
        List<GarageCompat.Site> out = new ArrayList<>();
        for (GarageApi.Site s : GarageApi.sites(server)) {
            // Dimension keys become plain ResourceLocations, so callers handle no API types.
            out.add(new GarageCompat.Site(s.dimension().location(), s.pos(), s.name(), s.range()));
        }
        return out;
    }

    static boolean transfersEnabled() {
        return GarageApi.transfersEnabled();
    }

    /**
     * The player's vehicles as packet records, with clipped strings and, for stored vehicles, the closest
     * known sites in the same dimension they can be transferred to.
     */
    static List<Packets.GarageVehicle> vehicles(ServerPlayer p, Set<String> known) {
        List<Packets.GarageVehicle> out = new ArrayList<>();
        // Read once per call, so every vehicle in one list is judged by the same setting.
        boolean transfers = GarageApi.transfersEnabled();
        List<GarageApi.Vehicle> all = GarageApi.vehicles(p);
        List<GarageApi.Site> sites = GarageApi.sites(p.server);
        for (GarageApi.Vehicle v : all) {
            List<Packets.GarageDest> dests = new ArrayList<>();
            // Only a stored vehicle can be transferred.
            if (transfers && v.state() == GarageApi.State.STORED) {
                for (GarageApi.Site s : sites) {
                    // A destination must be in the vehicle's dimension and differ from the site
                    // the vehicle sits at. It must also be in known, which is compared through the
                    // same Site.key format the caller builds.
                    if (s.dimension().equals(v.dimension()) && !s.pos().equals(v.site())
                            && known.contains(GarageCompat.Site.key(s.dimension().location(), s.pos()))) {
                        // The transfer time from the vehicle's current site to this destination is
                        // what closest sorts on first.
                        dests.add(new Packets.GarageDest(s.pos(), clip(s.name()),
                                GarageApi.transferSeconds(v.site(), s.pos())));
                    }
                }
            }
            out.add(new Packets.GarageVehicle(
                    v.id(), clip(v.name()), clip(v.owner()), v.kind(), v.size(),
                    v.x(), v.y(), v.z(), v.blocks(), v.dimension().location(), v.state().name().toLowerCase(Locale.ROOT),
                    clip(v.where()), clip(v.transferTo()), v.seconds(),
                    v.fee(), v.feeItem(),
                    v.crew().stream().limit(16).map(GarageBridge::clip).toList(),
                    GarageCompat.closest(dests)));
            // The list stops at 100 vehicles, and any further vehicles are dropped without notice.
            if (out.size() >= 100) break;
        }
        return out;
    }

    static boolean transfer(ServerPlayer p, ResourceLocation dimension, UUID vehicle, BlockPos site) {
        return GarageApi.transfer(p, ResourceKey.create(Registries.DIMENSION, dimension), vehicle, site);
    }

    private static String clip(String s) {
        // Null becomes empty and longer strings keep their first 64 chars, so a 70-char name is
        // cut to 64.
        return s == null ? "" : (s.length() > 64 ? s.substring(0, 64) : s);
    }
}
