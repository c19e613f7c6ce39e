/*
 * Plays one local file or radio station at a time and can also share it with voice-chat partners.
 * Commands from the client thread only set volatile state and start a daemon thread per track. The
 * thread opens an AudioSource, keeps about 200 ms queued in a rotating set of OpenAL buffers, and
 * down-mixes to mono 20 ms frames that are paced out through share(). A shared generation counter
 * lets any new start() or stop() retire the old thread. The retired thread then frees its OpenAL
 * objects and does not chain to the next track. At the natural end of a file, the next one is
 * started back on the Minecraft thread.
 */
package fr.syvalio.client.music;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.ClientPhoneState;
import fr.syvalio.client.MobNoiseClient;
import fr.syvalio.client.Tr;
import fr.syvalio.compat.Compat;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * Lecteur de musique du téléphone.
 *
 * <p>Le son sort de ton PC par OpenAL ; si le partage est activé, la musique
 * est aussi mixée en mono, encodée en Opus et envoyée trame par trame à tes
 * interlocuteurs.</p>
 */
public final class MusicPlayer {

    /** Taille d'un bloc remis à OpenAL, en images stéréo (40 ms). **/
    private static final int BUFFER_FRAMES = 1920;

    /** Blocs gardés à l'avance : de quoi tenir ~200 ms. **/
    private static final int BUFFERS = 5;

    /** Taille d'une trame exigée par le voice chat : 20 ms à 48 kHz, mono. **/
    public static final int VOICE_FRAME = 960;

    public enum Kind { NONE, FILE, RADIO }

    /**
     * These fields are written by the client thread and read by the music thread, hence volatile.
     */
    public static volatile Kind kind = Kind.NONE;
    public static volatile List<Path> playlist = List.of();
    public static volatile int index = -1;
    public static volatile Radio.Station station;
    public static volatile boolean paused;
    public static volatile boolean shuffle;

    public static volatile boolean loading;
    public static volatile String error = "";
    /** Images stéréo déjà soumises à OpenAL pour le morceau en cours. **/
    public static volatile long playedFrames;

    /** La source OpenAL, exposée pour SoundPhysics. **/
    private static volatile int alSource;
    /** Partage avec les interlocuteurs (voice chat) : réglage de l'utilisateur. **/
    public static volatile boolean sharing;

    /** Encodeur Opus : {@code short[960]} → octets. **/
    public static volatile Function<short[], byte[]> encoder;
    /** Envoi d'une trame Opus au serveur Pocket Link. **/
    public static volatile Consumer<byte[]> sendFrame;
    public static volatile Runnable sendStop;

    /**
     * The AudioSource currently playing, read by title(); cleared by its own thread when it
     * finishes.
     */
    private static volatile AudioSource source;
    private static Thread thread;
    /**
     * Bumped by every start() and stop(); a music thread keeps running only while the value it
     * captured is still current.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Permutation of playlist indices, in plain order unless shuffle is on; next() steps through
     * it, not through the playlist.
     */
    private static List<Integer> order = new ArrayList<>();

    private MusicPlayer() {}

    public static String title() {
        AudioSource s = source;
        // The decoder's own title wins; otherwise the station name or the file name is used.
        if (s != null && s.title != null) return s.title;
        if (kind == Kind.RADIO && station != null) return station.name();
        if (kind == Kind.FILE && index >= 0 && index < playlist.size()) return name(playlist.get(index));
        return "";
    }

    public static String name(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // "song.mp3" gives "song"; ".hidden" keeps its full name because a leading dot is not
        // treated as an extension.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public static boolean active() { return kind != Kind.NONE; }

    /**
     * Loading counts as not playing, so tick() leaves the game music alone until the track is
     * actually open.
     */
    public static boolean playing() { return active() && !paused && !loading; }

    // ---- Commandes ----

    public static void playFile(List<Path> list, int i) {
        // Copied so later changes to the caller's list do not affect playback.
        playlist = List.copyOf(list);
        kind = Kind.FILE;
        station = null;
        order = new ArrayList<>();
        for (int k = 0; k < list.size(); k++) order.add(k);
        if (shuffle) Collections.shuffle(order);
        start(i);
    }

    public static void playRadio(Radio.Station s) {
        kind = Kind.RADIO;
        station = s;
        // Radio has no playlist position, so index is -1.
        start(-1);
    }

    /** -1 : morceau précédent, +1 : suivant (en aléatoire, dans l'ordre mélangé). **/
    public static void next(int dir) {
        if (kind != Kind.FILE || playlist.isEmpty()) return;
        // If the current index is missing from order, pos is -1 and a step of +1 lands on the
        // first entry.
        int pos = order.indexOf(index);
        // Wraps both ways: position 0 with dir -1 in a list of 4 gives 3.
        int n = Math.floorMod(pos + dir, playlist.size());
        start(order.get(n));
    }

    public static void togglePause() {
        if (active()) paused = !paused;
    }

    public static void setShuffle(boolean on) {
        shuffle = on;
        // Rebuilding the order makes next() continue from wherever the current track sits in the
        // new permutation.
        order = new ArrayList<>();
        for (int k = 0; k < playlist.size(); k++) order.add(k);
        if (on) Collections.shuffle(order);
    }

    public static void stop() {
        // Ends the running thread's loop; its finally block tears down OpenAL, and the generation
        // check stops it from starting the next track.
        generation.incrementAndGet();
        kind = Kind.NONE;
        paused = false;
        loading = false;
        index = -1;
        station = null;
        setSharing(false);
    }

    /** Active ou coupe le partage ; à l'arrêt, le serveur est prévenu. **/
    public static void setSharing(boolean on) {
        // The server is told only on a switch from on to off, not on repeated calls with false.
        if (sharing && !on && sendStop != null) sendStop.run();
        // Requested sharing stays off while no encoder has been installed.
        sharing = on && encoder != null; // sans encodeur, pas de partage
    }

    // ---- Lecture ----

    private static void start(int i) {
        // Taken before the thread starts, so any older thread sees a newer value and exits.
        int gen = generation.incrementAndGet();
        index = i;
        paused = false;
        loading = true;
        error = "";
        playedFrames = 0;
        // Snapshot of the command state, so the thread works with what was asked even if the
        // fields change meanwhile.
        Kind k = kind;
        Radio.Station st = station;
        List<Path> list = playlist;
        thread = new Thread(() -> run(gen, k, st, list, i), "PocketLink music");
        // Daemon, so a playing track never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static AudioSource open(Kind k, Radio.Station st, List<Path> list, int i)
            throws IOException {
        // Files are told apart only by extension: .ogg goes to STB Vorbis and everything else is
        // tried as MP3.
        if (k == Kind.RADIO) return Radio.open(st);
        Path p = list.get(i);
        String n = p.getFileName().toString().toLowerCase();
        // Ogg is read whole into memory, while MP3 is streamed from the file.
        if (n.endsWith(".ogg")) return new OggSource(Files.readAllBytes(p), name(p));
        return new Mp3Source(Files.newInputStream(p), name(p));
    }

    private static void run(int gen, Kind k, Radio.Station st, List<Path> list, int i) {
        AudioSource src = null;
        int al = 0;
        int[] buffers = null;
        // 3840 shorts, which is 1920 stereo frames or 40 ms; the direct buffer is the copy handed
        // to OpenAL.
        short[] block = new short[BUFFER_FRAMES * 2];
        ShortBuffer nativeBuffer = BufferUtils.createShortBuffer(BUFFER_FRAMES * 2);
        short[] mic = new short[VOICE_FRAME]; // mono 48 kHz, prêt pour Opus
        // Fill level of mic, kept across blocks so a 20 ms frame can span two reads.
        int micFill = 0;

        ArrayDeque<short[]> toShare = new ArrayDeque<>(); // trames à laisser partir
        // System.nanoTime() at which the next shared frame is due.
        long nextShare = 0;

        boolean ended = false;
        try {
            src = open(k, st, list, i);
            // Superseded while opening: return at once, and the finally block closes the source.
            if (gen != generation.get()) return;
            source = src;
            loading = false;

            al = AL10.alGenSources();
            // avec SoundPhysics, la source n'est pas relative à l'auditeur
            AL10.alSourcei(al, AL10.AL_SOURCE_RELATIVE, Compat.SOUND_PHYSICS.client() ? AL10.AL_FALSE : AL10.AL_TRUE);
            AL10.alSource3f(al, AL10.AL_POSITION, 0, 0, 0);
            alSource = al; // pour SoundPhysics
            buffers = new int[BUFFERS];
            // Five 40 ms buffers, all on the free list at first.
            for (int b = 0; b < BUFFERS; b++) buffers[b] = AL10.alGenBuffers();

            List<Integer> free = new ArrayList<>();
            for (int b : buffers) free.add(b);

            while (gen == generation.get()) {
                // Set on every pass, so volume changes apply within about 8 ms.
                AL10.alSourcef(al, AL10.AL_GAIN, gain());

                // On recycle ce qu'OpenAL a fini de jouer.
                int processed = AL10.alGetSourcei(al, AL10.AL_BUFFERS_PROCESSED);
                while (processed-- > 0) free.add(AL10.alSourceUnqueueBuffers(al));

                if (paused) {
                    // Only pauses the source; the queued buffers are kept, and playback resumes
                    // through the alSourcePlay check below once paused clears.
                    if (AL10.alGetSourcei(al, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                        AL10.alSourcePause(al);
                    }
                    Thread.sleep(30);
                    // Nothing is decoded or shared while paused.
                    continue;
                }

                // On décode juste ce qu'il faut pour garder de l'avance.
                while (!free.isEmpty() && !ended) {
                    int n = src.read(block);
                    if (n < 0) { ended = true; break; }
                    // A zero read means no data this time, so read again.
                    if (n == 0) continue;

                    int buf = free.remove(free.size() - 1);
                    nativeBuffer.clear();
                    nativeBuffer.put(block, 0, n).flip();
                    AL10.alBufferData(buf, AL10.AL_FORMAT_STEREO16, nativeBuffer, AudioSource.RATE);
                    AL10.alSourceQueueBuffers(al, buf);
                    // Counts frames handed to OpenAL, which can run up to 200 ms ahead of what is
                    // heard.
                    playedFrames += n / 2;

                    // Vers les interlocuteurs : on accumule du mono jusqu'à tenir une trame.
                    if (sharing) {
                        for (int s = 0; s < n; s += 2) {
                            // The average is computed in int, so two full-scale samples add to
                            // 65534 and fit before halving; one 1920-frame block gives two
                            // 960-sample frames.
                            mic[micFill++] = (short) ((block[s] + block[s + 1]) / 2);
                            if (micFill == VOICE_FRAME) {
                                // Cloned because mic is overwritten by the next frame.
                                toShare.add(mic.clone());
                                micFill = 0;
                            }
                        }
                    }
                }

                // Partage : coupé, il n'y a rien à envoyer. Allumé : une trame toutes les 20 ms. Si on a pris du retard, on n'en garde jamais plus de ~5 trames.
                if (!sharing) toShare.clear();
                long now = System.nanoTime();
                // With nothing waiting, the schedule is pulled up to now, so a frame that arrives
                // after a gap goes out at once.
                if (toShare.isEmpty()) nextShare = Math.max(nextShare, now);
                else if (now - nextShare > 100_000_000L) nextShare = now - 100_000_000L;
                // After the backlog clamp, frames are due at now-100, -80, -60, -40, -20 and 0 ms,
                // so at most six leave in one pass and the rest follow at 20 ms intervals.
                while (!toShare.isEmpty() && now >= nextShare) {
                    share(toShare.poll());
                    nextShare += 20_000_000L;
                }

                int state = AL10.alGetSourcei(al, AL10.AL_SOURCE_STATE);
                int queued = AL10.alGetSourcei(al, AL10.AL_BUFFERS_QUEUED);
                // Covers the first start, resuming after a pause, and restarting after OpenAL ran
                // dry and stopped.
                if (state != AL10.AL_PLAYING && queued > 0) AL10.alSourcePlay(al);

                // The stream is over and every queued buffer has been played.
                if (ended && queued == 0) break;
                Thread.sleep(8);
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the thread's owner.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException | LinkageError e) {
            SyvaLio.LOGGER.warn("Musique : {}", e.toString());
            if (gen == generation.get()) {
                // Reported only if this thread is still the current one, so an old track's failure
                // does not overwrite a newer status.
                error = e.getMessage() == null ? e.toString() : Tr.msg(e);
                loading = false;
            }
            // A failed track does not count as finished, so the code below does not move to the
            // next one.
            ended = false;
        } finally {
            if (al != 0) {
                // Cleared only if a newer thread has not already taken the slot.
                if (alSource == al) alSource = 0;
                AL10.alSourceStop(al);
                AL10.alDeleteSources(al);
            }
            if (buffers != null) for (int b : buffers) AL10.alDeleteBuffers(b);
            if (src != null) try { src.close(); } catch (IOException ignored) {}
            if (source == src) source = null;
        }

        // Morceau suivant quand celui-ci est fini (pas pour la radio).
        if (ended && gen == generation.get() && k == Kind.FILE) {
            // Runs on the client thread, and checks the generation again in case the user acted in
            // the meantime.
            Minecraft.getInstance().execute(() -> {
                if (gen == generation.get()) next(1);
            });
        }
    }

    // ---- Partage avec les interlocuteurs ----

    /**
     * Envoie une trame mono 48 kHz : au bruit des mobs, puis encodée en Opus
     * au serveur. Rien ne part sans encodeur, sans envoi, ou si on est brouillé.
     */
    public static void share(short[] frame) {
        // Snapshots taken once so a concurrent install or uninstall cannot change them halfway
        // through.
        Function<short[], byte[]> enc = encoder;
        Consumer<byte[]> send = sendFrame;
        if (enc == null || send == null) return;
        if (ClientPhoneState.jammed || ClientPhoneState.musicJammed) return; // brouillé : rien ne part

        // Mob noise gets the raw frame together with the volume, while the encoder gets the frame
        // already scaled.
        MobNoiseClient.musicFrame(frame, MusicSettings.volume);

        byte[] opus = enc.apply(MusicSettings.scale(frame, MusicSettings.volume)); // même volume pour tes oreilles et la ligne
        // The packet is sent from the client thread, not the music thread.
        if (opus != null && opus.length > 0) Minecraft.getInstance().execute(() -> send.accept(opus));
    }

    /** Volume global, fichier comme radio : réglage perso × volume général de Minecraft. **/
    private static float gain() {
        // Cheap after the first call; load() only rereads when the account changes.
        MusicSettings.load();
        Minecraft mc = Minecraft.getInstance();
        return MusicSettings.volume * mc.options.getSoundSourceVolume(SoundSource.MASTER);
    }

    /**
     * À chaque tick du client : tant que le lecteur joue, on coupe la musique du jeu.
     */
    public static void tick() {
        // Called every client tick, so game music that starts is stopped again right away.
        if (playing()) Minecraft.getInstance().getMusicManager().stopPlaying();
        // Passes the current source to SoundPhysicsCompat; the value is 0 when nothing is playing.
        SoundPhysicsCompat.tick(alSource);
    }
}
