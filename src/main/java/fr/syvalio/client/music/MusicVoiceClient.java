/*
 * Connects the music player to the voice chat API in both directions. install() plugs an Opus
 * encoder and two packet senders into MusicPlayer's hooks. incoming() and heard() decide, for each
 * frame of another player's music, whether it is heard and at what volume. They also record that
 * the player is nearby.
 */
package fr.syvalio.client.music;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.ClientPhoneState;
import fr.syvalio.client.Net;
import fr.syvalio.network.Packets;

import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Branche le lecteur de musique sur le voice chat : encodage Opus et envoi
 * des trames, puis filtrage et volume de la musique reçue des autres.
 */
public final class MusicVoiceClient {

    /**
     * Created on first use and recreated if found closed.
     */
    private static OpusEncoder encoder;

    /** Sonde de test : reçoit la trame brute et celle qu'on entend. **/
    public static volatile BiConsumer<short[], short[]> probe;

    private MusicVoiceClient() {}

    /** Appelé quand le voice chat s'initialise. **/
    public static void install(VoicechatApi api) {
        // Runs on the music thread for each 960-sample frame.
        MusicPlayer.encoder = pcm -> {
            try {
                if (encoder == null || encoder.isClosed()) {
                    encoder = api.createEncoder(OpusEncoderMode.AUDIO);
                }
                return encoder.encode(pcm);
            } catch (RuntimeException | LinkageError e) {
                SyvaLio.LOGGER.warn("Encodage de la musique impossible", e);
                // A null result is treated by MusicPlayer.share() as nothing to send.
                return null;
            }
        };
        MusicPlayer.sendFrame = opus ->
                Net.send(new Packets.MusicFrame(opus));
        MusicPlayer.sendStop = () ->
                Net.send(new Packets.MusicStop());
    }

    /** Doit-on entendre la musique d'un joueur ? **/
    public static boolean heard(UUID player) {
        // Recorded before any filtering, so muted or jammed players still show up in around().
        MusicSettings.heardFrom(player); // autour de moi, entendu ou non
        // Jamming silences everyone, whatever the per-player settings say.
        if (ClientPhoneState.musicJammed) return false; // brouillé : on n'entend rien
        return MusicSettings.hears(player);
    }

    /** Volume perso d'un interlocuteur, appliqué au PCM qu'on entend. **/
    public static short[] incoming(UUID who, short[] raw) {
        // Toujours un tableau : du silence si on ne l'écoute pas.
        short[] out = heard(who)
                ? MusicSettings.scale(raw, MusicSettings.volumeOf(who))
                : new short[raw.length];
        // Given both the raw frame and the returned one, whether that is scaled, silent, or the
        // raw array itself at volume 1.
        BiConsumer<short[], short[]> p = probe;
        if (p != null) p.accept(raw, out);
        return out;
    }
}
