/*
 * Declares the server-side settings that apply to every player: photo and GIF size limits, caps on
 * group calls and group chats, the permission level that receives reports, Mob Senses noise
 * options, and one on/off switch per Compat constant. Everything is defined once in the static
 * block, where each push/pop pair opens a section of the config file. Callers read values through
 * typed accessors. Each accessor returns the declared default while the spec is not yet loaded, so
 * it can be queried at any time, including during startup. Sizes configured in KB are turned into
 * bytes here, so callers always compare against byte counts.
 */
package fr.syvalio;

import fr.syvalio.compat.Compat;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Réglages du mod. Ils vivent côté SERVEUR et s'appliquent à tous les joueurs.
 */
public final class PocketConfig {

    public static final ModConfigSpec SPEC;

    /** Les reglages des bruits que la tablette fait entendre aux mobs (module optionnel : Mob Senses). */
    private static final ModConfigSpec.BooleanValue MOB_MUSIC;
    private static final ModConfigSpec.BooleanValue MOB_CALL;
    private static final ModConfigSpec.BooleanValue MOB_RING;
    /**
     * Range multiplier bounded to 0.0 to 4.0; per its option text, 0 means mobs never hear the
     * tablet.
     */
    private static final ModConfigSpec.DoubleValue MOB_RANGE;

    /**
     * Server-wide counterpart of the map in ClientConfig, built from the same Compat keys and
     * translation prefix.
     */
    private static final Map<Compat, ModConfigSpec.BooleanValue> COMPAT = new EnumMap<>(Compat.class);

    private static final ModConfigSpec.IntValue PHOTO_KB;
    private static final ModConfigSpec.IntValue PHOTO_SIDE;
    private static final ModConfigSpec.IntValue GIF_KB;
    private static final ModConfigSpec.IntValue GIF_SIDE;
    private static final ModConfigSpec.IntValue GIF_FRAMES;
    /** Limite serveur des appels de groupe. */
    private static final ModConfigSpec.IntValue CALL_PLAYERS;
    /** Limite des groupes de discussion, invitations comprises. */
    private static final ModConfigSpec.IntValue GROUP_PLAYERS;
    /** Permission requise pour recevoir les signalements (defaut 2, le staff). */
    private static final ModConfigSpec.IntValue REPORT_PERMISSION;

    static {
        // Keys passed to define are relative to the open section, so photo_max_kb is stored under
        // [photo] and music under [mob_senses].
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("photo");
        // Allowed 64 to 8192 KB, default 1024; maxPhotoBytes therefore ranges from 65536 to
        // 8388608 bytes.
        PHOTO_KB = builder.comment("Taille maximale d'une photo, en Ko. Les photos plus lourdes sont réduites. / Largest photo, in KB (bigger ones are shrunk).")
                .translation("syvalio.configuration.photo_max_kb")
                .defineInRange("photo_max_kb", 1024, 64, 8192);
        PHOTO_SIDE = builder.comment("Plus grand côté d'une photo, en pixels. / Longest side of a photo, in pixels.")
                .translation("syvalio.configuration.photo_max_side")
                .defineInRange("photo_max_side", 1280, 160, 3840);
        builder.pop();

        builder.push("gif");
        // Allowed 64 to 16384 KB; at the top, 16384 * 1024 = 16777216 bytes, still far below
        // Integer.MAX_VALUE.
        GIF_KB = builder.comment("Taille maximale d'un GIF, en Ko. Les GIF plus lourds sont refusés. / Largest GIF, in KB (bigger ones are refused).")
                .translation("syvalio.configuration.gif_max_kb")
                .defineInRange("gif_max_kb", 4096, 64, 16384);
        GIF_SIDE = builder.comment("Plus grand côté d'un GIF, en pixels. / Longest side of a GIF, in pixels.")
                .translation("syvalio.configuration.gif_max_side")
                .defineInRange("gif_max_side", 800, 64, 1920);
        GIF_FRAMES = builder.comment("Nombre maximal d'images dans un GIF. / Most frames in a GIF.")
                .translation("syvalio.configuration.gif_max_frames")
                .defineInRange("gif_max_frames", 300, 2, 1000);
        builder.pop();

        builder.push("call");
        CALL_PLAYERS = builder.comment("Nombre maximal de joueurs dans un appel de groupe. / Most players in a group call.")
                .translation("syvalio.configuration.max_players_in_call")
                .defineInRange("max_players_in_call", 20, 2, 50);
        builder.pop();

        builder.push("group");
        GROUP_PLAYERS = builder.comment("Nombre maximal de joueurs dans un groupe de discussion, invitations comprises. / Most players in a group conversation, invitations included.")
                .translation("syvalio.configuration.max_players_in_group")
                .defineInRange("max_players_in_group", 20, 2, 50);
        builder.pop();

        builder.push("moderation");
        // Bounded 0 to 4, the range of permission levels; the default 2 is the operator level, as
        // the option text states.
        REPORT_PERMISSION = builder.comment("Niveau de permission du staff qui reçoit les signalements (2 = opérateurs). / Permission level of the staff who get the reports (2 = operators).")
                .translation("syvalio.configuration.report_permission")
                .defineInRange("report_permission", 2, 0, 4);
        builder.pop();

        builder.comment("Mob Senses (optional): mobs hear the tablet. Only used when Mob Senses is installed on the server.")
                .push("mob_senses");
        MOB_MUSIC = builder.comment("Mobs hear the music a player shares from the tablet, louder as the music is louder.")
                .translation("syvalio.configuration.mob_noise_music")
                .define("music", true);
        MOB_CALL = builder.comment("Mobs hear the other caller's voice coming out of the tablet during a call, at the listener's position.")
                .translation("syvalio.configuration.mob_noise_call_audio")
                .define("call_audio", true);
        MOB_RING = builder.comment("Mobs hear an incoming call ringing (never when the tablet is in silent or do-not-disturb mode).")
                .translation("syvalio.configuration.mob_noise_ringtone")
                .define("ringtone", true);
        MOB_RANGE = builder.comment("How far these noises carry, as a multiplier (0 = mobs never hear the tablet). Mob Senses' own preset and walls apply on top.")
                .translation("syvalio.configuration.mob_noise_range")
                .defineInRange("range_multiplier", 1.0D, 0.0D, 4.0D);
        builder.pop();

        builder.comment("Optional mods: turn a compatibility off for the whole world (players can also turn it off for themselves in syvalio-client.toml).")
                .push("compat");
        // Same loop as in ClientConfig, so both files carry identical keys under [compat] and each
        // switch can be turned off either for the whole world or per computer.
        for (Compat c : Compat.values()) {
            COMPAT.put(c, builder.comment(c.what)
                    .translation("syvalio.configuration.compat." + c.key).define(c.key, true));
        }
        builder.pop();

        SPEC = builder.build();
    }

    private PocketConfig() {
    }

    /**
     * Overloaded with the boolean version below; Java picks the overload by the argument's value
     * type.
     */
    private static int get(ModConfigSpec.IntValue v) {
        // Avant le chargement de la config, on se rabat sur le defaut plutot que de planter.
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    public static int maxPhotoBytes() {
        // Example: the default 1024 KB gives 1024 * 1024 = 1048576 bytes.
        return get(PHOTO_KB) * 1024;
    }

    public static int maxPhotoSide() {
        return get(PHOTO_SIDE);
    }

    public static int maxGifBytes() {
        return get(GIF_KB) * 1024;
    }

    public static int maxGifSide() {
        return get(GIF_SIDE);
    }

    public static int maxCallPlayers() {
        return get(CALL_PLAYERS);
    }

    public static int maxGroupPlayers() {
        return get(GROUP_PLAYERS);
    }

    public static int reportPermission() {
        return get(REPORT_PERMISSION);
    }

    private static boolean get(ModConfigSpec.BooleanValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /** Le module est-il autorise pour tout le monde ? (reglage serveur ; cote client, voir aussi ClientConfig) */
    public static boolean compat(Compat c) {
        // COMPAT holds every Compat constant, so the lookup is never null here.
        return get(COMPAT.get(c));
    }

    public static boolean mobNoiseMusic() {
        return get(MOB_MUSIC);
    }

    public static boolean mobNoiseCallAudio() {
        return get(MOB_CALL);
    }

    public static boolean mobNoiseRingtone() {
        return get(MOB_RING);
    }

    public static double mobNoiseRange() {
        // Same fallback as the get overloads; there is no DoubleValue overload, so the check is
        // written out here.
        return SPEC.isLoaded() ? MOB_RANGE.get() : MOB_RANGE.getDefault();
    }

    public static int maxGifFrames() {
        return get(GIF_FRAMES);
    }
}
