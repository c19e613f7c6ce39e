/*
 * Forwards opus music frames from tablet holders to VoiceBridge. It drops empty or oversized
 * frames, frames from players without a tablet, spectators and jammed players, and anything past
 * 70 frames in a player's fixed one-second window. stop resets that player's window and ends the
 * music stream.
 */
package fr.syvalio.server;

import fr.syvalio.item.Tablets;
import fr.syvalio.voice.VoiceBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Relaie les trames de musique des tablettes en limitant leur debit. */
public final class MusicRelay {

    // Taille maximale d'une trame et nombre maximal de trames relayees par seconde.
    public static final int MAX_FRAME = 1200;
    public static final int MAX_PER_SECOND = 70;

    /**
     * For each player, a two-slot array: the start of the current window and the number of frames
     * counted in it.
     */
    private static final Map<UUID, long[]> rate = new HashMap<>();
    public static volatile int relayed;

    private MusicRelay() {
    }

    /** Relaie une trame de musique. */
    public static void frame(ServerPlayer player, byte[] opus) {
        if (opus.length == 0 || opus.length > MAX_FRAME || !VoiceBridge.available())
            return;

        // Pas de tablette, spectateur ou jammer actif : la musique ne sort pas.
        if (Tablets.find(player).isEmpty() || player.isSpectator() || Jammers.holdsMusic(player))
            return;

        // [0] : debut de la seconde en cours, [1] : trames recues depuis.
        long[] window = rate.computeIfAbsent(player.getUUID(), u -> new long[2]);
        long now = System.currentTimeMillis();
        // The window is fixed, not sliding. If it starts at 0, a frame at 999 still counts toward
        // it and a frame at 1000 opens a new window with the count set back to zero.
        if (now - window[0] >= 1000) {
            window[0] = now;
            window[1] = 0;
        }
        // The count goes up before the comparison, so frame 71 of a window and every later one are
        // dropped while still being counted.
        if (++window[1] > MAX_PER_SECOND)
            return;

        VoiceBridge.music(player, opus);
        relayed++;
    }

    /** Le joueur coupe sa musique. */
    public static void stop(ServerPlayer player) {
        rate.remove(player.getUUID());
        VoiceBridge.musicStop(player);
    }
}
