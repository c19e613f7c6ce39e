/*
 * Emits a vanilla game event at a player's position when their tablet makes a sound, so listeners
 * of game events can react. sources builds the bitmask of allowed sources from the config, and
 * sendSources and configChanged push it to clients. noise checks a request against that same mask,
 * against a tablet found by Tablets.find and against a per-player, per-source cooldown held in
 * last. It then picks an event for the computed range. forget drops a player's cooldown entry.
 */
package fr.syvalio.compat;

import fr.syvalio.PocketConfig;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;
import fr.syvalio.registry.ModGameEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Noise made by the player's tablet, emitted on the SERVER as a vanilla game event for Mob Senses'
 * mobs to hear. Each source has a base range scaled by the requested level and the configured range,
 * and is throttled per player.
 */
public final class MobSensesCompat {
    /**
     * Each constant is a bit position in sources() and an index into BASE and into each player's
     * cooldown array.
     */
    public static final int MUSIC = 0, CALL_AUDIO = 1, RINGTONE = 2;

    /** Base range per source, indexed like the source constants. */
    private static final double[] BASE = {28D, 12D, 16D};

    /** Minimum ticks between two noises of the same source from one player. */
    private static final int MIN_TICKS = 15;

    private static final Map<UUID, long[]> last = new HashMap<>();

    /** Number of noises emitted and the range of the last one. */
    public static volatile int emitted;
    public static volatile double lastRange;

    private MobSensesCompat() {}

    /** Whether Mob Senses is enabled on the server. */
    public static boolean loaded() {
        return Compat.MOB_SENSES.server();
    }

    /** Which streams the server is willing to let make noise: a bitfield, MUSIC|CALL_AUDIO|RINGTONE. */
    public static int sources() {
        if (!loaded()) return 0;
        int m = 0;
        if (PocketConfig.mobNoiseMusic()) m |= 1 << MUSIC;
        if (PocketConfig.mobNoiseCallAudio()) m |= 1 << CALL_AUDIO;
        if (PocketConfig.mobNoiseRingtone()) m |= 1 << RINGTONE;
        // A configured range of zero or less turns off every source, whatever the individual
        // switches say.
        return PocketConfig.mobNoiseRange() > 0D ? m : 0;
    }

    public static void sendSources(ServerPlayer p) {
        if (loaded()) PacketDistributor.sendToPlayer(p, new Packets.MobNoiseSources(sources()));
    }

    /** Resends the allowed sources to every player after a config change. */
    public static void configChanged(MinecraftServer server) {
        if (server == null || !loaded()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendSources(p);
    }

    public static void forget(UUID player) {
        last.remove(player);
    }

    /** Level is requested by the client and capped at 100 here. */
    public static void noise(ServerPlayer p, int source, int level) {
        if (source < 0 || source >= BASE.length || level <= 0) return;
        // Shift then mask: with mask 0b101, source 1 reads 0 and is refused.
        if ((sources() >> source & 1) == 0) return; // refused by the server's config, whatever the client sent
        if (p.isSpectator() || Tablets.find(p).isEmpty()) return;

        long now = p.serverLevel().getGameTime();
        long[] l = last.computeIfAbsent(p.getUUID(),
                           k -> new long[] {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
        // With MIN_TICKS 15, a noise at tick 100 blocks the same source until tick 115.
        if (now - l[source] < MIN_TICKS) return; // throttle per source

        // Stamped before the event lookup, so a request that finds no event still starts the
        // cooldown.
        l[source] = now;
        // Music at level 50 with a configured range of 1.0 gives 28 * 50 / 100 * 1.0 = 14, and a
        // level of 250 counts as 100.
        double range = BASE[source] * Math.min(100, level) / 100D * PocketConfig.mobNoiseRange();
        var event = ModGameEvents.forRange(range);
        // When no event matches this range, the call ends without updating the counters.
        if (event == null) return;
        lastRange = range;
        emitted++;
        // A vanilla game event at the player's position.
        p.serverLevel().gameEvent(event, p.position(), GameEvent.Context.of(p));
    }
}
