/*
 * Bridges the mod's calls and tablet music onto Simple Voice Chat. Once the voice server starts,
 * the stored API makes the VoiceBridge implementation ready: join moves each call member into one
 * hidden, isolated group per call and remembers the member's earlier group, and disconnect
 * restores it and deletes groups with no members left. Music packets are relayed on one entity
 * channel per owner. Group events stop outsiders from entering a call's group and end a member's
 * call when they leave it. On the client, received audio is routed to MusicVoiceClient or
 * MobNoiseClient. Stopping the server clears all the maps.
 */
package fr.syvalio.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.MobNoiseClient;
import fr.syvalio.client.music.MusicVoiceClient;
import fr.syvalio.server.CallService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Plugin Simple Voice Chat : crée un groupe isolé et bascule la connexion de chaque membre
 * dedans pour que l'appel soit privé du reste des joueurs.
 */
@ForgeVoicechatPlugin
public class SyvaLioVoicechatPlugin implements VoicechatPlugin {

    /**
     * Set when the voice server starts and reset to null when it stops. Each bridge method copies
     * it into a local once, so a concurrent stop cannot turn it null halfway through a call.
     */
    private volatile VoicechatServerApi api;
    /** membre -> groupe d'appel */
    private final Map<UUID, UUID> groups = new ConcurrentHashMap<>();
    /** call uuid -> groupe */
    private final Map<UUID, UUID> byCall = new ConcurrentHashMap<>();
    /** groupe où chaque membre était avant d'entrer dans l'appel */
    private final Map<UUID, UUID> previous = new ConcurrentHashMap<>();
    /** canal de musique (serveur seulement) par joueur — distinct des canaux voix */
    private final Map<UUID, EntityAudioChannel> music = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "syvalio";
    }

    @Override
    public void initialize(VoicechatApi voicechatApi) {
        // Côté client : poignée d'API pour intercepter la musique.
        if (FMLEnvironment.dist.isClient()) fr.syvalio.client.music.MusicVoiceClient.install(voicechatApi);

        // Installed during initialize, but every bridge entry point checks ready(), so nothing
        // acts until the started event has stored the API.
        VoiceBridge.install(new VoiceBridge.Impl() {
            // ---- musique : paquet opus -> même rayon -> tout le monde sauf propriétaire ----
            @Override
            public void music(ServerPlayer player, byte[] opus) {
                VoicechatServerApi v = api;
                if (v == null) return;
                UUID owner = player.getUUID();
                // A channel is created lazily on the first packet and created again if the library
                // has closed it.
                EntityAudioChannel ch = music.get(owner);
                if (ch == null || ch.isClosed()) {
                    // The channel id comes from MusicIds.channel(owner), so clients can tell this
                    // stream apart from voice in the EntitySound handler.
                    ch = v.createEntityAudioChannel(MusicIds.channel(owner), v.fromEntity(player));
                    // If no channel can be created, this packet is dropped and the next packet
                    // tries again.
                    if (ch == null) return;
                    ch.setCategory(MusicIds.CATEGORY);
                    ch.setDistance(MusicIds.DISTANCE);
                    // tout le monde sauf le propriétaire
                    ch.setFilter(sp -> !sp.getUuid().equals(owner));
                    music.put(owner, ch);
                }
                ch.send(opus);
            }

            @Override
            public void musicStop(ServerPlayer player) {
                // Removing before flushing means a later packet starts a new channel rather than
                // reusing the flushed one.
                EntityAudioChannel ch = music.remove(player.getUUID());
                if (ch != null) ch.flush();
            }

            @Override
            public boolean ready() {
                return api != null;
            }

            @Override
            public boolean canJoin(ServerPlayer player) {
                VoicechatServerApi v = api;
                return v != null && usable(v.getConnectionOf(player.getUUID()));
            }

            @Override
            public void join(UUID call, ServerPlayer player, String name) {
                VoicechatServerApi v = api;
                VoicechatConnection c = v == null ? null : v.getConnectionOf(player.getUUID());
                // A player without a usable connection is not recorded anywhere, so groups only
                // ever holds players who were actually moved.
                if (!usable(c)) return; // le joueur n'a pas SVC ou l'a désactivé

                UUID known = byCall.get(call);
                Group group = known == null ? null : v.getGroup(known);
                // The first member creates the group and later members find it through byCall. If
                // the library no longer knows the stored id, a new group replaces the old entry.
                // The random password and hidden flag keep it out of normal joining.
                if (group == null) {
                    group = v.groupBuilder()
                            .setName(name)
                            .setPassword(UUID.randomUUID().toString())
                            .setType(Group.Type.ISOLATED) // on entend seulement ceux du même groupe
                            .setHidden(true)
                            .setPersistent(false)
                            .build();
                    byCall.put(call, group.getId());
                }
                // Must run before setGroup; otherwise the player's earlier group would be
                // overwritten by the call group itself.
                remember(player.getUUID(), c);
                // Recording membership before setGroup lets the JoinGroupEvent lock see this group
                // as the player's own, so it neither cancels nor ends the call.
                groups.put(player.getUUID(), group.getId());
                c.setGroup(group);
            }

            @Override
            public void disconnect(ServerPlayer player) {
                VoicechatServerApi v = api;
                // Both maps are cleared even when the API is already gone, so a stopped server
                // leaves no stale membership.
                UUID groupId = groups.remove(player.getUUID());
                UUID before = previous.remove(player.getUUID());
                if (v == null) return;
                VoicechatConnection c = v.getConnectionOf(player.getUUID());
                // The old group is only restored if the player is still in this call's group; a
                // player who has already moved elsewhere is left there.
                if (c != null && groupId != null && c.getGroup() != null && c.getGroup().getId().equals(groupId)) {
                    Group back = before == null ? null : v.getGroup(before);
                    c.setGroup(back); // retour à son groupe d'origine (null → aucun)
                }
                // groupe plus personne dedans -> on le détruit pour ne pas garder des uuid morts
                if (groupId != null && !groups.containsValue(groupId)) {
                    v.removeGroup(groupId);
                    // values().remove drops one byCall entry that points to this group.
                    byCall.values().remove(groupId);
                }
            }
        });
    }

    /** Prêt à déplacer le joueur dans un groupe : installé, connecté ET voix non désactivée. */
    private static boolean usable(VoicechatConnection c) {
        return c != null && c.isInstalled() && c.isConnected() && !c.isDisabled();
    }

    private void remember(UUID player, VoicechatConnection c) {
        Group g = c.getGroup();
        // With no current group, any older entry is removed so a later disconnect sets the group
        // to null instead of reviving a stale group.
        if (g != null) previous.put(player, g.getId());
        else previous.remove(player);
    }

    private static UUID playerOf(VoicechatConnection c) {
        return c == null || c.getPlayer() == null ? null : c.getPlayer().getUuid();
    }

    /** Fin d'appel côté voix : prévient CallService sur le thread serveur. */
    private void leftCall(UUID player) {
        // Membership is removed right away on the voice thread, while CallService is told later on
        // the server thread; with no running server only the local removal happens.
        groups.remove(player);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) server.execute(() -> CallService.voiceLeft(server, player));
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, e -> {
            api = e.getVoicechat();
            api.registerVolumeCategory(api.volumeCategoryBuilder()
                    .setId(MusicIds.CATEGORY).setName("Musique tablette")
                    .setDescription("Musique partagée depuis les tablettes Pocket Link (pas les voix)")
                    .build());
            SyvaLio.LOGGER.info("SyvaLio : appels Simple Voice Chat activés");
        });
        registration.registerEvent(VoicechatServerStoppedEvent.class, e -> {
            // The maps are emptied without closing music channels; the next server start rebuilds
            // everything from scratch.
            api = null;
            groups.clear();
            byCall.clear();
            previous.clear();
            music.clear();
        });

        // --- CÔTÉ CLIENT : la musique passe par MusicVoiceClient, les autres sons reçus
        //     vont à MobNoiseClient. ---
        registration.registerEvent(de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent.EntitySound.class, e -> {
            UUID who = e.getEntityId();
            // Music is recognised only by its deterministic channel id matching the sending
            // entity. Everything else on an entity channel is treated as call audio.
            if (who != null && e.getId().equals(fr.syvalio.voice.MusicIds.channel(who))) {
                short[] raw = e.getRawAudio();
                if (raw == null) return;
                short[] out = fr.syvalio.client.music.MusicVoiceClient.incoming(who, raw);
                // The event audio is only replaced when MusicVoiceClient returns a different
                // array.
                if (out != raw) e.setRawAudio(out);
                return; // musique : traitée par MusicVoiceClient
            }
            MobNoiseClient.callAudio(e.getRawAudio());
        });
        registration.registerEvent(de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent.StaticSound.class,
                e -> MobNoiseClient.callAudio(e.getRawAudio()));
        registration.registerEvent(de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent.LocationalSound.class,
                e -> MobNoiseClient.callAudio(e.getRawAudio()));

        // --- VERROU : un joueur ne peut pas rejoindre le groupe d'un appel dont il n'est pas membre ;
        //     passer de son groupe d'appel à un autre groupe met fin à son appel. ---
        registration.registerEvent(JoinGroupEvent.class, e -> {
            UUID player = playerOf(e.getConnection());
            Group g = e.getGroup();
            if (player == null || g == null) return;
            UUID mine = groups.get(player);
            // Example: A is in call group G1 and B is in no call. B joining G1 is cancelled
            // because G1 belongs to a call that is not B's. A joining plain group G2 passes the
            // first test, then ends A's call because G1 differs from G2. A joining another call's
            // G3 is cancelled, so A stays in the call.
            if (groups.containsValue(g.getId()) && !g.getId().equals(mine)) {
                e.cancel();
            } else if (mine != null && !mine.equals(g.getId())) {
                // changement de groupe volontaire : fin d'appel
                leftCall(player);
            }
        });

        // fin d'appel : le joueur quitte son groupe d'appel
        registration.registerEvent(LeaveGroupEvent.class, e -> {
            UUID player = playerOf(e.getConnection());
            Group g = e.getGroup();
            if (player == null) return;
            UUID mine = groups.get(player);
            // A leave event without a group is treated as leaving the player's own call group.
            if (mine != null && (g == null || mine.equals(g.getId()))) leftCall(player);
        });
    }
}
