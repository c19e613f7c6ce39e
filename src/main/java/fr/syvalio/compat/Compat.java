/*
 * Lists the optional integrations. Each entry holds the mod id checked with the loader, a key
 * passed to both configs, and a description. Activation is layered: loaded, then server (server
 * config), then client (client config). on chooses between client and server from the physical and
 * logical side. The loaded result is cached once the mod list exists.
 */
package fr.syvalio.compat;

import fr.syvalio.ClientConfig;
import fr.syvalio.PocketConfig;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.util.thread.EffectiveSide;

/** Toutes les intégrations avec d'autres mods, centralisées. */
public enum Compat {
    /**
     * The mod id and the config key can differ; here the id is "voicechat" and the key is
     * "simple_voice_chat".
     */
    VOICECHAT("voicechat", "simple_voice_chat",
            "Simple Voice Chat: calls, video calls and shared music."),
    CAMERA("camera", "camera",
            "Camera mod: printing photos as Camera mod photos."),
    EXPOSURE("exposure", "exposure",
            "Exposure: printing photos as Exposure photographs."),
    CURIOS("curios", "curios",
            "Curios: the tablet worn in a belt slot."),
    IMMERSIVE_PAINTINGS("immersive_paintings", "immersive_paintings",
            "Immersive Paintings: turning a photo into a painting."),
    GARAGE("create_garage", "create_garage",
            "Create Garage: the Garage app (vehicles, spaceports, calling a vehicle)."),
    PUFFISH_SKILLS("puffish_skills", "puffish_skills",
            "Pufferfish's Skills: the Skills app."),
    PLAYEREX("playerex", "playerex",
            "PlayerEx: the Skills app."),
    MOB_SENSES("mobsenses", "mob_senses",
            "Mob Senses: mobs hear the tablet."),
    PRIVATE_LINK("privatelink", "private_link",
            "Private Link: the network mode in the Link app."),
    SOUND_PHYSICS("sound_physics_remastered", "sound_physics_remastered",
            "Sound Physics Remastered: shared music echoes in the world."),
    FTB_QUESTS("ftbquests", "ftb_quests",
            "FTB Quests: the Quests app (quests, progress, rewards)."),
    DEEP_SEAS("create_submarine", "deep_seas",
            "Deep Seas: the Submarine app (depths, crush depth, hull alerts) and its depth gauge.");

    public final String modId;
    public final String key;
    public final String what;
    /**
     * Null means not checked yet. A boxed Boolean is used so that a stored false can be told apart
     * from no answer.
     */
    private Boolean loaded;

    Compat(String modId, String key, String what) {
        this.modId = modId;
        this.key = key;
        this.what = what;
    }

    public boolean loaded() {
        if (loaded == null) {
            // ModList peut ne pas encore exister : on ne mémorise rien dans ce cas.
            if (ModList.get() == null) return false;
            // Once stored, the result is never checked again.
            loaded = ModList.get().isLoaded(modId);
        }
        return loaded;
    }

    /** Actif côté serveur : présent + activé dans la configuration serveur. */
    public boolean server() {
        return loaded() && PocketConfig.compat(this);
    }

    /** Actif côté client : actif côté serveur + activé dans la configuration client. */
    public boolean client() {
        // The client config can only switch off an integration that the server side allows; it
        // cannot switch one on.
        return server() && ClientConfig.compat(this);
    }

    /** Actif dans le contexte courant (physique + côté). */
    public boolean on() {
        // A physical client on its logical client thread uses client(). The integrated server
        // thread and a dedicated server use server().
        return FMLEnvironment.dist.isClient() && EffectiveSide.get().isClient()
                ? client() : server();
    }
}
