package fr.syvalio.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

import fr.syvalio.client.TabletScreen;
import fr.syvalio.voice.MusicIds;
import fr.syvalio.voice.VoiceBridge;

import host.RadioServer;
import host.Start;
import host.TestGame;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Local music, internet radio and shared music (J26 to J28), driven as the start drives them. */
class MusicTest {

    /**
     * Copies the classpath resource /music/<name> into config/syvalio/musique under the game
     * directory, creating the folder first, and returns the written path. A missing resource
     * leaves in null, so readAllBytes fails with a NullPointerException.
     */
    private static Path copy(Start h, String name) throws Exception {
        Path dir = h.gameDir.resolve("config/syvalio/musique");
        Files.createDirectories(dir);
        try (InputStream in = MusicTest.class.getResourceAsStream("/music/" + name)) {
            Files.write(dir.resolve(name), in.readAllBytes());
        }
        return dir.resolve(name);
    }

    /** Dominant pitch of a stereo 48 kHz block, from its zero crossings on the left channel. */
    private static double pitch(short[] s, int n) {
        // The middle half only: an MP3 starts and ends with the encoder's silence.
        int crossings = 0, from = n / 4 & ~1, to = 3 * n / 4 & ~1;
        // Samples are interleaved left, right, so stepping by two from an even index visits only
        // left samples. The masks with ~1 keep from and to even, and comparing s[i-2] with s[i]
        // counts each sign change of the left channel.
        for (int i = from + 2; i < to; i += 2) if ((s[i - 2] < 0) != (s[i] < 0)) crossings++;
        // A cycle crosses zero twice, and the span holds (to-from)/2 frames. For n = 96000 (one
        // second), from = 24000 and to = 72000, which is 24000 frames or 0.5 s. A 440 Hz tone
        // gives about 440 crossings there, so 440 / 2 / 0.5 = 440.
        return crossings / 2.0 / ((to - from) / 2 / 48000.0);
    }

    /** Decodes a whole source into 48 kHz stereo. */
    private static short[] decode(AudioSource src) throws Exception {
        // 3840 shorts is 1920 stereo frames, 40 ms at 48 kHz.
        short[] all = new short[0], block = new short[3840];
        // read returns the number of shorts filled and a negative value at the end. A zero return
        // appends nothing and reads again.
        for (int n; (n = src.read(block)) >= 0; ) {
            short[] grown = java.util.Arrays.copyOf(all, all.length + n);
            System.arraycopy(block, 0, grown, all.length, n);
            all = grown;
        }
        // The source is closed only after its end is reached, so a read that throws leaves it
        // open.
        src.close();
        return all;
    }

    /** J26: the list shows the folder's tracks; a click plays one; next, previous, shuffle and stop. */
    @Test
    void localMusicListsAndPlays() throws Exception {
        Start h = TestGame.run("join mu_alice", "as mu_alice");
        Path apps = h.gameDir.resolve("config/syvalio/apps/" + h.local.getUUID() + ".txt");
        Files.createDirectories(apps.getParent());
        // A +MUSIC line in the player's apps file installs the Music app, as +CALLS does for Calls
        // in the call tests.
        Files.writeString(apps, "+MUSIC\n");
        Path mp3 = copy(h, "a-440.mp3"), ogg = copy(h, "b-660.ogg");
        // Using the tablet opens TabletScreen, which the cast on the next line relies on.
        TestGame.run("give syvalio:link_tablet", "use", "tick 2");
        ((TabletScreen) h.mc.screen).openApp(TabletScreen.App.MUSIC);
        // The click at 130,100 is expected to start the first track of the list.
        TestGame.run("tick 2", "click 130 100", "tick 1");
        assertEquals(MusicPlayer.Kind.FILE, MusicPlayer.kind);
        // The playlist is sorted by name and shows names without their extension.
        assertEquals(List.of("a-440", "b-660"), MusicPlayer.playlist.stream().map(MusicPlayer::name).toList());
        assertEquals("a-440", MusicPlayer.title());
        MusicPlayer.next(1);
        assertEquals(1, MusicPlayer.index);
        MusicPlayer.next(1);
        assertEquals(0, MusicPlayer.index, "next wraps to the first track");
        MusicPlayer.next(-1);
        assertEquals(1, MusicPlayer.index, "previous wraps to the last track");
        MusicPlayer.setShuffle(true);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MusicPlayer.next(1);
            seen.add(MusicPlayer.index);
        }
        // With two tracks, the two steps of a shuffle round must land on both indices.
        assertEquals(2, seen.stream().distinct().count(), "shuffle visits every track once a round");
        MusicPlayer.setShuffle(false);
        MusicPlayer.stop();
        assertFalse(MusicPlayer.active());
        assertEquals("", MusicPlayer.title());

        // What OpenAL is given: 48 kHz stereo at each file's pitch, scaled by the volume for sharing.
        short[] a = decode(new Mp3Source(Files.newInputStream(mp3), "a"));
        // The Ogg source takes the whole file as bytes, while the MP3 source reads from a stream.
        short[] b = decode(new OggSource(Files.readAllBytes(ogg), "b"));
        assertEquals(440, pitch(a, a.length), 10);
        assertEquals(660, pitch(b, b.length), 10);
        // The Ogg tone is about one second long: 48000 frames times two channels, within 960
        // shorts (10 ms).
        assertEquals(48000 * 2, b.length, 2 * 480);
    }

    /** An unreadable file is refused with the reason the player sees. */
    @Test
    void unreadableFileIsRefused() {
        // Four arbitrary bytes are not an Ogg stream, so the constructor itself throws.
        Exception e = assertThrows(java.io.IOException.class, () -> new OggSource(new byte[] {1, 2, 3, 4}, "broken"));
        assertTrue(e.getMessage().startsWith("fichier Ogg illisible"), e.getMessage());
    }

    /** J27: the search reaches the directory named by syvalio.radioApi; ICY titles; favourites kept. */
    @Test
    void radioSearchPlaysAndKeepsFavourites() throws Exception {
        Start h = TestGame.run("join mu_radio", "as mu_radio", "tick 1");
        Path mp3 = copy(h, "a-440.mp3");
        // Port 0 lets the system choose a free port. The server lists both stations and streams
        // the copied MP3 as their audio.
        HttpServer server = RadioServer.start(0, mp3, List.of(new RadioServer.Station("Tone FM", "ambient,tones", "FR", 128),
                new RadioServer.Station("Jazz Corner", "jazz", "BE", 128)));
        // The earlier value is kept so that the finally block can restore or clear it.
        String before = System.getProperty("syvalio.radioApi");
        try {
            // Radio.search reads this property, so every search below goes to the local server.
            System.setProperty("syvalio.radioApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/json/stations/search");
            assertEquals(List.of(), Radio.search("zzz").get(), "no result");
            List<Radio.Station> found = Radio.search("jazz").get();
            assertEquals(1, found.size(), "found by tag after too few by name");
            Radio.Station st = found.get(0);
            assertEquals("Jazz Corner", st.name());
            assertEquals(128, st.bitrate());

            AudioSource src = Radio.open(st);
            short[] block = new short[3840];
            // This reads up to 200 blocks (8 s of audio) while the title still equals the bare
            // station name, that is, until the ICY metadata block changes it. Each read must
            // return samples.
            for (int i = 0; i < 200 && src.title.equals(st.name()); i++) assertTrue(src.read(block) > 0);
            assertTrue(src.title.matches("Jazz Corner - a-440 #\\d+"), "stream title from the ICY block: " + src.title);
            // block holds the last 40 ms decoded. Its middle half is only 20 ms, so a single
            // crossing moves the estimate by 25 Hz, hence the wider tolerance.
            assertEquals(440, pitch(block, block.length), 20);
            src.close();

            // The favourites file is written off this thread. The loop waits up to 50 × 20 ms for
            // it to appear, then 50 ms more for the write to finish.
            RadioFavorites.toggle(st);
            Path file = h.gameDir.resolve("config/syvalio/apps/" + h.local.getUUID() + "-radios-favorites.json");
            for (int i = 0; i < 50 && !Files.exists(file); i++) Thread.sleep(20);
            Thread.sleep(50);
            // Switching the local player to another one and back makes the favourites be read
            // again from the file.
            TestGame.run("join mu_other", "as mu_other", "tick 1", "as mu_radio", "tick 1");
            assertEquals(List.of(st), RadioFavorites.all(), "kept in the file and read again");
        } finally {
            server.stop(0);
            if (before == null) System.clearProperty("syvalio.radioApi");
            else System.setProperty("syvalio.radioApi", before);
        }
    }

    /** J28: shared music reaches players within 24 blocks only; the listener mutes or turns it down. */
    @Test
    void sharedMusicReachesNearbyPlayers() throws Exception {
        // mu_near stands at x = 10 and mu_far at x = 40, on either side of the 24-block reach
        // expected around mu_dj. mu_dj joins last and becomes the local player.
        Start h = TestGame.run("join mu_far", "as mu_far", "move 40 64 0.5", "join mu_near", "as mu_near", "move 10 64 0.5",
                "join mu_dj", "as mu_dj", "give syvalio:link_tablet", "tick 1");
        List<String> got = new ArrayList<>();
        UUID dj = h.local.getUUID();
        // The hook records the name of each player that receives an entity sound on mu_dj's music
        // channel.
        Voicechat.heard = (who, e) -> {
            if (e instanceof ClientReceiveSoundEvent.EntitySound s && s.getId().equals(MusicIds.channel(dj)))
                got.add(h.server.getPlayerList().getPlayer(who).getGameProfile().getName());
        };
        short[] tone = new short[MusicPlayer.VOICE_FRAME];
        // One voice frame of a 440 Hz sine at amplitude 8000, sampled at 48 kHz.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
        try {
            MusicPlayer.setSharing(true);
            assertTrue(MusicPlayer.sharing);
            MusicPlayer.share(tone);
            // Two ticks let the server route the shared frame to the listeners.
            TestGame.run("tick 2");
            assertTrue(got.contains("mu_near"), got.toString());
            assertFalse(got.contains("mu_far"), got.toString());
            assertFalse(got.contains("mu_dj"), "not back to the one sharing");
            MusicPlayer.setSharing(false);

            // mu_near's client: heard at his chosen volume, then muted.
            TestGame.run("as mu_near", "tick 1");
            List<short[]> heard = new ArrayList<>();
            List<short[]> raws = new ArrayList<>();
            // The probe receives each frame twice: raw as decoded, and out after the listener's
            // volume and mute are applied.
            MusicVoiceClient.probe = (raw, out) -> {
                raws.add(raw);
                heard.add(out);
            };
            // One step down is expected to set 90 %, as the assertion below shows.
            MusicSettings.stepVolume(dj, -1);
            for (int i = 0; i < 5; i++) VoiceBridge.music(h.players.get("mu_dj"), opus(tone));
            assertFalse(heard.isEmpty());
            assertTrue(MusicSettings.around().contains(dj));
            short[] last = heard.get(heard.size() - 1), raw = raws.get(raws.size() - 1);
            // Opus is lossy, so the output is compared with the decoded raw frame and not with the
            // tone. A peak above half the 8000 amplitude shows the tone came through.
            assertTrue(peak(raw) > 4000, "the tone arrives: " + peak(raw));
            // Sample 100 scaled by 0.9 and rounded; a raw value of 5000 must come out as 4500.
            assertEquals(Math.round(raw[100] * 0.9f), last[100], "heard at 90 %");
            MusicSettings.muted.add(dj);
            heard.clear();
            VoiceBridge.music(h.players.get("mu_dj"), opus(tone));
            assertEquals(0, peak(heard.get(0)), "muted");
        } finally {
            // These hooks and settings are static, so they are reset here for the tests that run
            // after this one.
            Voicechat.heard = null;
            MusicVoiceClient.probe = null;
            MusicSettings.muted.clear();
            MusicSettings.playerVolume.clear();
        }
    }

    /**
     * Created on first use and then reused, because an Opus encoder keeps state from frame to
     * frame.
     */
    private static de.maxhenkel.voicechat.api.opus.OpusEncoder encoder;

    /** What mu_dj's client would send: one Opus frame. */
    private static byte[] opus(short[] pcm) {
        if (encoder == null) encoder = Voicechat.get().createEncoder(de.maxhenkel.voicechat.api.opus.OpusEncoderMode.AUDIO);
        return encoder.encode(pcm);
    }

    /**
     * Math.abs works on the widened int, so -32768 gives 32768 without overflow.
     */
    private static int peak(short[] s) {
        int p = 0;
        for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }
}
