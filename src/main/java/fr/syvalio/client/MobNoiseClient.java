/*
 * Turns the client's music, call audio and ringing into loudness levels sent to the server as
 * MobNoise packets. musicFrame and callAudio keep only the loudest RMS since the last send, tick
 * drains those peaks on fixed periods, and rang sends at once. The sources bitmask and the
 * client-side compat flag gate every path, and reset clears both the mask and the peaks.
 */
package fr.syvalio.client;

import fr.syvalio.client.music.MusicPlayer;
import fr.syvalio.compat.Compat;
import fr.syvalio.network.Packets;

/**
 * Mob-sense audio sources, client side. Music and call audio are measured by
 * RMS and their peaks sent periodically; a ring is sent as soon as it happens.
 * Silent when no source is enabled or the compat is off on the client.
 */
public final class MobNoiseClient {
    private MobNoiseClient() {}

    /** Bit 0 music, bit 1 call, bit 2 ring. */
    private static volatile int sources;

    /** Peak level since the last send (tablet volume included). */
    private static volatile float musicPeak, callPeak;

    /**
     * The mask replaces all three source bits at once.
     */
    public static void sources(int mask) {
        sources = mask;
    }

    /** The bitmask last set. */
    static int sourcesMask() {
        return sources;
    }

    /**
     * Tests bit number source of the mask; the compat must also be enabled on the client.
     */
    private static boolean on(int source) {
        return (sources >> source & 1) != 0 && Compat.MOB_SENSES.client();
    }

    /** Records the peak RMS of a music frame, scaled by volume. */
    public static void musicFrame(short[] frame, float volume) {
        if (!on(0)) return;
        float v = rms(frame) * volume;
        if (v > musicPeak) musicPeak = v;
    }

    /** Records the peak RMS of call audio while the call is connected (state 3). */
    public static void callAudio(short[] raw) {
        if (!on(1)) return;
        // Call audio counts only while the call state is 3.
        if (ClientPhoneState.call.state() != Packets.CALL_ACTIVE) return;
        float v = rms(raw);
        if (v > callPeak) callPeak = v;
    }

    /** A ring sends its volume directly, without RMS measuring. */
    static void rang(float volume) {
        if (on(2)) send(2, volume);
    }

    private static int ticks;

    /** Sends the music peak every 30 ticks and the call peak every 20 ticks. */
    static void tick() {
        // With no source enabled the counter does not advance.
        if (sources == 0) return;
        ticks++;
        if (ticks % 30 == 0) {
            // Each peak is read and reset every period, so a period that was not sent still starts
            // the next one from zero.
            float m = musicPeak;
            musicPeak = 0;
            // e.g. a music peak of 0.125 is 0.125/0.25 = 0.5 loudness, sent as level 50.
            if (m > 0 && MusicPlayer.sharing) send(0, m / MUSIC_FULL);
        }
        if (ticks % 20 == 0) {
            float c = callPeak;
            callPeak = 0;
            if (c > 0 && ClientPhoneState.call.state() == Packets.CALL_ACTIVE)
                send(1, c / VOICE_FULL);
        }
    }

    /** RMS levels that count as full loudness for music and for voice. */
    private static final float MUSIC_FULL = 0.25f, VOICE_FULL = 0.12f;

    private static void send(int source, float loudness) {
        // Loudness is capped at 1, so the level runs 0..100; anything rounding to 0, e.g. 0.004,
        // is not sent.
        int level = Math.round(Math.min(1f, loudness) * 100f);
        if (level > 0) Net.send(new Packets.MobNoise(source, level));
    }

    static void reset() {
        sources = 0;
        musicPeak = callPeak = 0;
    }

    private static float rms(short[] s) {
        if (s == null || s.length == 0) return 0;
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        // The mean square is rooted and divided by 32768, so a full-scale square wave gives 1.0.
        return (float) (Math.sqrt(sum / s.length) / 32768.0);
    }
}
