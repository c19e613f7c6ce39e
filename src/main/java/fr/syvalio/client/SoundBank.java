/*
 * Plays phone sounds chosen by string id and builds the list that the sound picker cycles through.
 * An id names either a built-in entry, played through the game's sound manager at its own pitch,
 * or a file given as own:name.ogg, which is decoded once into an OpenAL buffer and played on a new
 * source. own caches the folder listing, and all and next build the picker order from it. playOwn
 * keeps decoded buffers by path and deletes finished sources before creating another.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.libc.LibCStdlib;

/**
 * Les sons du téléphone, de deux sortes :
 * <ul>
 *   <li>les effets intégrés, vanilla ou Create (avec un son vanilla de repli si Create manque) ;</li>
 *   <li>les fichiers {@code .ogg} déposés dans le dossier des sons personnels.</li>
 * </ul>
 * <p>
 * Les sons personnels sont décodés en <strong>mémoire</strong> et joués par une source OpenAL
 * relative à l'auditeur, sans atténuation de distance ni panoramique. Aucun fichier hors du
 * dossier des sons n'est lu.
 */
public final class SoundBank {

    /**
     * Un choix du sélecteur : un identifiant, et une étiquette (clé de traduction) pour l'écran.
     */
    public record Sound(String id, String label) {

        public String label() {

            return Tr.msg(label);
        }
    }

    /**
     * event is a supplier, so the registry is read only when the sound plays; pitch is passed on
     * to the UI sound.
     */
    private record BuiltIn(String label, Supplier<SoundEvent> event, float pitch) {

    }

    /**
     * Les sons intégrés par identifiant, dans l'ordre du sélecteur ; l'étiquette est une clé de traduction.
     */
    private static final Map<String, BuiltIn> BUILT_IN = new LinkedHashMap<>();

    /**
     * Taille maximale d'un fichier de son personnel.
     */
    static final long MAX_OWN_BYTES = 3L * 1024 * 1024;

    /**
     * Les sons personnels se désignent au format {@code own:fichier.ogg}.
     */
    static final String OWN_PREFIX = "own:";

    // Liste des sons personnels, relue au plus toutes les cinq secondes.
    private static volatile List<Path> own = List.of();
    /**
     * ownListedAt starts at 0, so the first call to own always lists the folder.
     */
    private static long ownListedAt;

    /**
     * BUFFERS holds decoded buffers keyed by file path and reused on later plays. SOURCES holds
     * the ids of sources created by playOwn until cleanup deletes them once they have finished.
     */
    private static final Map<Path, Integer> BUFFERS = new HashMap<>();
    private static final List<Integer> SOURCES = new ArrayList<>();

    static {
        add("chime", "syvalio.sound.chime", () -> SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f);
        add("bell", "syvalio.sound.bell", () -> SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f);
        add("pling", "syvalio.sound.pling", () -> SoundEvents.NOTE_BLOCK_PLING.value(), 1.4f);
        add("harp", "syvalio.sound.harp", () -> SoundEvents.NOTE_BLOCK_HARP.value(), 1.2f);
        add("xylophone", "syvalio.sound.xylophone", () -> SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 1.3f);
        add("amethyst", "syvalio.sound.amethyst", () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f);
        add("village_bell", "syvalio.sound.village_bell", () -> SoundEvents.BELL_BLOCK, 1.3f);
        add("copper_bulb", "syvalio.sound.copper_bulb", () -> SoundEvents.COPPER_BULB_TURN_ON, 1.0f);
        add("orb", "syvalio.sound.orb", () -> SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f);
        add("click", "syvalio.sound.click", () -> SoundEvents.UI_BUTTON_CLICK.value(), 1.2f);
        add("desk_bell", "syvalio.sound.desk_bell",
                () -> create("desk_bell", SoundEvents.NOTE_BLOCK_BELL.value()), 1.0f);
        add("whistle", "syvalio.sound.whistle",
                () -> create("whistle_train_manual", SoundEvents.NOTE_BLOCK_FLUTE.value()), 1.0f);
        add("confirm", "syvalio.sound.confirm",
                () -> create("confirm", SoundEvents.NOTE_BLOCK_PLING.value()), 1.0f);
        add("package", "syvalio.sound.package",
                () -> create("package_pop", SoundEvents.NOTE_BLOCK_BASEDRUM.value()), 1.0f);
        // none has no event, so play returns silently for it, which makes silence a selectable
        // choice.
        add("none", "syvalio.sound.none", null, 1.0f);
    }

    private static void add(String id, String label, Supplier<SoundEvent> event, float pitch) {

        BUILT_IN.put(id, new BuiltIn(label, event, pitch));
    }

    private static SoundEvent create(String path, SoundEvent fallback) {

        // Looks the path up in the create namespace; a null result falls back to the vanilla event
        // given.
        SoundEvent e = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("create", path));

        return e == null ? fallback : e;
    }

    private SoundBank() {

    }

    /**
     * Le dossier des sons personnels.
     */
    static Path ownFolder() {

        return ClientPaths.sounds();
    }

    /**
     * Les sons déposés à la main, 64 au plus, relistés au plus toutes les cinq secondes.
     */
    static List<Path> own() {

        long now = System.currentTimeMillis();

        // Listing happens at most once per 5 000 ms; in between, the last published copy is
        // returned.
        if (now - ownListedAt > 5_000L) {

            ownListedAt = now;

            List<Path> out = new ArrayList<>();

            Path dir = ownFolder();

            if (Files.isDirectory(dir)) {

                try (Stream<Path> s = Files.list(dir)) {

                    // Keeps only regular files ending in .ogg in any letter case, sorted by path,
                    // at most 64. An unreadable folder is logged and the list keeps whatever was
                    // collected before the error.
                    s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".ogg") && Files.isRegularFile(p))
                            .sorted()
                            .limit(64)
                            .forEach(out::add);
                } catch (IOException e) {

                    SyvaLio.LOGGER.warn("Dossier des sons illisible", e);
                }
            }

            // An unmodifiable copy is published through the volatile field, so readers never see a
            // list while it is being filled.
            own = List.copyOf(out);
        }

        return own;
    }

    /**
     * Tous les sons proposés, les personnels compris.
     */
    static List<Sound> all() {

        List<Sound> out = new ArrayList<>();

        // Built-ins come first, in insertion order, and then the own files.
        BUILT_IN.forEach((id, b) -> out.add(new Sound(id, b.label)));

        for (Path p : own()) {

            String n = p.getFileName().toString();

            // The filter guarantees a .ogg ending, so cutting 4 characters removes it: rain.ogg
            // shows as ♪ rain.
            out.add(new Sound(OWN_PREFIX + n, "♪ " + n.substring(0, n.length() - 4)));
        }

        return out;
    }

    static String label(String id) {

        BuiltIn b = BUILT_IN.get(id);

        if (b != null) {

            return Tr.msg(b.label);
        }

        // An own id shows the file name without its extension, matched in any letter case. Any
        // other unknown id shows the chime label.
        if (id.startsWith(OWN_PREFIX)) {

            return "♪ " + id.substring(OWN_PREFIX.length()).replaceFirst("(?i)\\.ogg$", "");
        }

        return Tr.msg(BUILT_IN.get("chime").label);
    }

    /**
     * Le son voisin dans la liste, en bouclant ; un son introuvable compte comme le premier.
     */
    static String next(String id, int dir) {

        List<Sound> all = all();

        int i = 0;

        // With no match, i stays 0; with duplicate ids, the last match wins. floorMod wraps both
        // ways: with the 15 built-ins and no files, dir = -1 from index 0 gives 14, the none
        // entry.
        for (int k = 0; k < all.size(); k++) {

            if (all.get(k).id.equals(id)) {

                i = k;
            }
        }

        return all.get(Math.floorMod(i + dir, all.size())).id;
    }

    /**
     * Joue un son, rien si le volume est à zéro.
     */
    static void play(String id, float volume) {

        if (volume <= 0) {

            return;
        }

        BuiltIn b = BUILT_IN.get(id);

        // A built-in id takes precedence over the own prefix. Own ids go to the folder, and any
        // other unknown id plays chime.
        if (b == null && id.startsWith(OWN_PREFIX)) {

            playOwn(ownFolder().resolve(id.substring(OWN_PREFIX.length())), volume);

            return;
        }

        if (b == null) {

            b = BUILT_IN.get("chime");
        }

        if (b.event == null) {

            return;
        }

        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(b.event.get(), b.pitch, volume));
    }

    private static void playOwn(Path file, float volume) {

        try {

            // Refuse tout chemin qui sort du dossier des sons.
            if (!file.normalize().startsWith(ownFolder().normalize())) {

                return;
            }

            Integer buffer = BUFFERS.get(file);

            if (buffer == null) {

                // The size is checked before reading, capping a file at 3 × 1024 × 1024 = 3 145
                // 728 bytes. A buffer already in the cache skips both this check and the decode.
                if (Files.size(file) > MAX_OWN_BYTES) {

                    ClientPhoneState.notice(Tr.t("notice.sound_heavy", file.getFileName()));

                    return;
                }

                buffer = decode(Files.readAllBytes(file));

                if (buffer == null) {

                    ClientPhoneState.notice(Tr.t("notice.sound_unreadable", file.getFileName()));

                    return;
                }

                // Failed decodes are not cached, so every later play of the same file reads it
                // again and posts the notice again.
                BUFFERS.put(file, buffer);
            }

            // Finished sources are deleted before a new one is generated, so the number kept alive
            // stays close to the number of sounds still playing.
            cleanup();

            int src = AL10.alGenSources();

            AL10.alSourcei(src, AL10.AL_BUFFER, buffer);
            // Source relative placée sur l'auditeur : ni atténuation de distance ni panoramique.
            AL10.alSourcei(src, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(src, AL10.AL_POSITION, 0, 0, 0);
            // The gain multiplies the requested volume by the master volume, because this source
            // is played through OpenAL directly and not through the game's sound manager.
            AL10.alSourcef(src, AL10.AL_GAIN, volume * Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER));
            AL10.alSourcePlay(src);

            SOURCES.add(src);
        } catch (IOException | RuntimeException e) {

            // Any I/O or runtime error is logged, and the call returns normally.
            SyvaLio.LOGGER.warn("Son {} non joué", file, e);
        }
    }

    private static Integer decode(byte[] bytes) {

        // LWJGL needs a direct buffer, so the bytes are copied into one and flipped so that
        // reading starts at position 0.
        ByteBuffer data = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();

        try (MemoryStack stack = MemoryStack.stackPush()) {

            // channels and rate are one-int out values allocated on the memory stack and released
            // when the try block ends.
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer rate = stack.mallocInt(1);

            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(data, channels, rate);

            // null means the bytes could not be decoded as Vorbis.
            if (pcm == null) {

                return null;
            }

            try {

                int buffer = AL10.alGenBuffers();

                // One channel is uploaded as 16-bit mono and any other count as 16-bit stereo, at
                // the file's sample rate.
                AL10.alBufferData(buffer, channels.get(0) == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16, pcm, rate.get(0));

                return buffer;
            } finally {

                // The PCM block comes from stb's own allocation and must be released with libc
                // free. finally releases it even if the OpenAL upload throws; alBufferData has
                // already copied the samples.
                LibCStdlib.free(pcm);
            }
        }
    }

    /**
     * Supprime les sources qui ne jouent plus, pour ne pas épuiser celles qu'offre le matériel.
     */
    private static void cleanup() {

        Iterator<Integer> it = SOURCES.iterator();

        while (it.hasNext()) {

            int s = it.next();

            // Any state other than playing, such as stopped, initial or paused, counts as
            // finished.
            if (AL10.alGetSourcei(s, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {

                AL10.alDeleteSources(s);

                it.remove();
            }
        }
    }
}
