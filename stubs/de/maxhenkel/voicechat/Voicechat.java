/*
 * Stand-in for Simple Voice Chat's own server and client side (what its API stands on): per-player
 * connections, groups with their join/leave events, entity audio channels, Opus through Concentus.
 * One JVM holds the server and the local client, so sounds sent on an entity channel to the local
 * client's player are handed straight to the plugins' client listeners, then played (ClientAudio);
 * every received sound then goes to the heard hook; talk(speaker, pcm) is what a player says into
 * his microphone (the host's `talk` command).
 * Each group change of a player and each removed group is printed as one "[voicechat] ..." line.
 *
 * Entry points for the host: start(server, plugins) at server start with the plugin instances found
 * by their @ForgeVoicechatPlugin annotation (initialize, registerEvents, then the started event);
 * stop() at server stop; talk(speaker, pcm) for what a player says into his microphone;
 * setDisabled(player, disabled) for a player turning his voice chat off or on.
 *
 * World-file section "voicechat" (read at start):
 * {
 *   "players": { "<player name or uuid>": {"installed": true, "connected": true, "disabled": false} },
 *   "groups": [ {"id": "<uuid, optional>", "name": "Friends", "type": "normal|open|isolated",
 *                "members": ["<player name or uuid>", ...]} ]
 * }
 * A joined player missing from "players" counts as installed, connected and not disabled; a player
 * listed in a group's members is in that group when his connection is first asked for.
 */
package de.maxhenkel.voicechat;

import static host.WorldFile.bool;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Voicechat implements VoicechatServerApi {
    /** How far a player's voice and an entity channel carry, in blocks, unless set otherwise. */
    public static final float DEFAULT_DISTANCE = 48f;
    private static final int SAMPLE_RATE = 48000;
    private static final int MAX_FRAME = 5760;

    /** The local client's player, or null without one. By default Minecraft's local player. */
    public static volatile Supplier<UUID> localPlayer = () -> {
        Minecraft mc = Minecraft.getInstance();
        return mc == null || mc.player == null ? null : mc.player.getUUID();
    };
    /**
     * Given each sound a player receives, with that player's id: for the local client after the
     * plugins' listeners (to be played), for the other players as it is (they have no client).
     */
    public static volatile BiConsumer<UUID, ClientReceiveSoundEvent> heard;

    private static volatile Voicechat running;

    private final MinecraftServer server;
    private final JsonObject players;
    private final JsonObject world;
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, GroupImpl> groups = new ConcurrentHashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    private record Listener<T extends Event>(Class<T> type, Consumer<T> consumer) {
        void offer(Event e) {
            if (type.isInstance(e)) consumer.accept(type.cast(e));
        }
    }

    private Voicechat(MinecraftServer server, JsonObject world) {
        this.server = server;
        this.world = world;
        this.players = world.has("players") ? world.getAsJsonObject("players") : new JsonObject();
        if (world.has("groups")) {
            for (JsonElement el : world.getAsJsonArray("groups")) {
                JsonObject g = el.getAsJsonObject();
                String name = g.has("name") ? g.get("name").getAsString() : "Group";
                UUID id = g.has("id") ? UUID.fromString(g.get("id").getAsString()) : UUID.randomUUID();
                Group.Type type = g.has("type")
                        ? Group.Type.valueOf(g.get("type").getAsString().toUpperCase(Locale.ROOT)) : Group.Type.NORMAL;
                groups.put(id, new GroupImpl(id, name, type, false));
            }
        }
    }

    /** Starts the voice server for these plugins; the previous one, if any, is stopped first. */
    public static synchronized Voicechat start(MinecraftServer server, List<? extends VoicechatPlugin> plugins) {
        stop();
        Voicechat vc = new Voicechat(server, host.WorldFile.section("voicechat"));
        running = vc;
        for (VoicechatPlugin plugin : plugins) {
            plugin.initialize(vc);
            plugin.registerEvents(new EventRegistration() {
                @Override
                public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
                    vc.listeners.add(new Listener<>(type, listener));
                }
            });
        }
        vc.post(new VoicechatServerStartedEvent(vc));
        return vc;
    }

    /** Stops the running voice server: the stopped event, then every channel closed. */
    public static synchronized void stop() {
        Voicechat vc = running;
        if (vc == null) return;
        running = null;
        vc.post(new VoicechatServerStoppedEvent());
        vc.channels.forEach(c -> c.closed = true);
    }

    /** The running voice server, or null. */
    public static Voicechat get() {
        return running;
    }

    private void post(Event e) {
        for (Listener<?> l : listeners) l.offer(e);
    }

    // ---- connections ----

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        return p == null ? null : connection(p);
    }

    private Connection connection(ServerPlayer p) {
        return connections.computeIfAbsent(p.getUUID(), id -> {
            String name = p.getGameProfile().getName();
            JsonObject entry = players.has(id.toString()) ? players.getAsJsonObject(id.toString())
                    : players.has(name) ? players.getAsJsonObject(name) : new JsonObject();
            Connection c = new Connection(id, bool(entry, "installed", true), bool(entry, "connected", true),
                    bool(entry, "disabled", false));
            if (world.has("groups")) {
                for (JsonElement el : world.getAsJsonArray("groups")) {
                    JsonObject g = el.getAsJsonObject();
                    if (!g.has("members")) continue;
                    for (JsonElement m : g.getAsJsonArray("members")) {
                        String who = m.getAsString();
                        if (who.equals(name) || who.equals(id.toString())) c.group = groupNamed(g);
                    }
                }
            }
            return c;
        });
    }

    /** The online player turns his voice chat off (or on again) in its client, as its disable button does. */
    public void setDisabled(UUID player, boolean disabled) {
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) connection(p).disabled = disabled;
    }

    private GroupImpl groupNamed(JsonObject g) {
        String name = g.has("name") ? g.get("name").getAsString() : "Group";
        if (g.has("id")) return groups.get(UUID.fromString(g.get("id").getAsString()));
        return groups.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
    }

    private static boolean usable(Connection c) {
        return c != null && c.installed && c.connected && !c.disabled;
    }

    private final class Connection implements VoicechatConnection {
        private final UUID player;
        private final boolean installed;
        private final boolean connected;
        private volatile boolean disabled;
        private volatile GroupImpl group;

        Connection(UUID player, boolean installed, boolean connected, boolean disabled) {
            this.player = player;
            this.installed = installed;
            this.connected = connected;
            this.disabled = disabled;
        }

        @Override
        public Group getGroup() {
            return group;
        }

        @Override
        public void setGroup(Group g) {
            GroupImpl target = g == null ? null : groups.get(g.getId());
            // A removed group cannot be entered, and staying put fires nothing.
            if ((g != null && target == null) || target == group) return;
            if (target != null) {
                JoinGroupEvent join = new JoinGroupEvent(this, target);
                post(join);
                if (join.isCancelled()) return;
            }
            GroupImpl old = group;
            group = target;
            ServerPlayer p = server.getPlayerList().getPlayer(player);
            System.out.println("[voicechat] " + (p == null ? player : p.getGameProfile().getName()) + ": group "
                    + describe(old) + " -> " + describe(target));
            if (old != null) post(new LeaveGroupEvent(this, old));
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public de.maxhenkel.voicechat.api.ServerPlayer getPlayer() {
            ServerPlayer p = server.getPlayerList().getPlayer(player);
            return p == null ? null : new PlayerRef(p);
        }
    }

    // ---- groups ----

    /** How the host prints a group: its name, type, and whether it is hidden. */
    private static String describe(GroupImpl g) {
        return g == null ? "none" : "\"" + g.name + "\" (" + g.type.name().toLowerCase(Locale.ROOT)
                + (g.hidden ? ", hidden" : "") + ")";
    }

    private record GroupImpl(UUID id, String name, Group.Type type, boolean hidden) implements Group {
        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public Group.Type getType() {
            return type;
        }
    }

    @Override
    public Group getGroup(UUID id) {
        return id == null ? null : groups.get(id);
    }

    @Override
    public Group.Builder groupBuilder() {
        return new Group.Builder() {
            private String name = "";
            private Group.Type type = Group.Type.NORMAL;
            private boolean hidden;

            @Override
            public Group.Builder setName(String n) {
                name = n;
                return this;
            }

            @Override
            public Group.Builder setPassword(String password) {
                // Only players joining through the voice chat screen are asked for it.
                return this;
            }

            @Override
            public Group.Builder setType(Group.Type t) {
                type = t;
                return this;
            }

            @Override
            public Group.Builder setHidden(boolean h) {
                hidden = h;
                return this;
            }

            @Override
            public Group.Builder setPersistent(boolean persistent) {
                return this;
            }

            @Override
            public Group build() {
                GroupImpl g = new GroupImpl(UUID.randomUUID(), name, type, hidden);
                groups.put(g.id, g);
                return g;
            }
        };
    }

    @Override
    public boolean removeGroup(UUID id) {
        GroupImpl g = groups.remove(id);
        if (g == null) return false;
        System.out.println("[voicechat] group " + describe(g) + " removed");
        for (Connection c : connections.values()) if (c.group == g) c.group = null;
        return true;
    }

    // ---- entities and channels ----

    private record PlayerRef(ServerPlayer entity) implements de.maxhenkel.voicechat.api.ServerPlayer {
        @Override
        public UUID getUuid() {
            return entity.getUUID();
        }

        @Override
        public Object getEntity() {
            return entity;
        }
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new PlayerRef((ServerPlayer) entity);
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        Channel c = new Channel(channelId, (net.minecraft.world.entity.Entity) entity.getEntity());
        channels.add(c);
        return c;
    }

    private static boolean near(net.minecraft.world.entity.Entity a, net.minecraft.world.entity.Entity b, float distance) {
        return a.level() == b.level() && a.distanceToSqr(b) <= (double) distance * distance;
    }

    private final class Channel implements EntityAudioChannel {
        private final UUID id;
        private final net.minecraft.world.entity.Entity entity;
        private float distance = DEFAULT_DISTANCE;
        private Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter = p -> true;
        private volatile boolean closed;
        /** The local client's decoder for this stream. */
        private OpusDecoder decoder;

        Channel(UUID id, net.minecraft.world.entity.Entity entity) {
            this.id = id;
            this.entity = entity;
        }

        @Override
        public void send(byte[] opus) {
            if (closed) return;
            short[] pcm = null;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!near(entity, p, distance) || !filter.test(new PlayerRef(p)) || !usable(connection(p))) continue;
                // One decoder per channel: every receiver hears the same stream.
                if (pcm == null) pcm = decode(opus);
                deliver(p.getUUID(), new ClientReceiveSoundEvent.EntitySound(id, entity.getUUID(), pcm.clone()));
            }
        }

        private short[] decode(byte[] opus) {
            try {
                if (decoder == null) decoder = new OpusDecoder(SAMPLE_RATE, 1);
                short[] pcm = new short[MAX_FRAME];
                int n = decoder.decode(opus, 0, opus.length, pcm, 0, MAX_FRAME, false);
                return Arrays.copyOf(pcm, n);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoding failed", e);
            }
        }

        @Override
        public void flush() {
            if (decoder != null) decoder.resetState();
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void setCategory(String category) {
            // Only a client's volume sliders use the category; none is shown here.
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }

        @Override
        public void setFilter(Predicate<de.maxhenkel.voicechat.api.ServerPlayer> filter) {
            this.filter = filter;
        }
    }

    /** Hands a sound to a player: through the plugins' listeners when he is the local client, then the heard hook. */
    private void deliver(UUID player, ClientReceiveSoundEvent e) {
        if (player.equals(localPlayer.get())) {
            post(e);
            ClientAudio.play(e.getId(), e.getRawAudio());
        }
        BiConsumer<UUID, ClientReceiveSoundEvent> sink = heard;
        if (sink != null) sink.accept(player, e);
    }

    /**
     * A player speaks (one 48 kHz mono frame): members of his group hear him as a static sound;
     * others within the voice distance hear him where he stands, unless he or they are in an
     * isolated group.
     */
    public void talk(UUID speaker, short[] pcm) {
        ServerPlayer from = server.getPlayerList().getPlayer(speaker);
        if (from == null || !usable(connection(from))) return;
        GroupImpl group = connection(from).group;
        for (ServerPlayer to : server.getPlayerList().getPlayers()) {
            Connection c = connection(to);
            if (to == from || !usable(c)) continue;
            if (group != null && group == c.group) {
                deliver(to.getUUID(), new ClientReceiveSoundEvent.StaticSound(speaker, pcm.clone()));
            } else if (!isolated(group) && !isolated(c.group) && near(from, to, DEFAULT_DISTANCE)) {
                deliver(to.getUUID(), new ClientReceiveSoundEvent.LocationalSound(speaker, pcm.clone()));
            }
        }
    }

    private static boolean isolated(GroupImpl g) {
        return g != null && g.type == Group.Type.ISOLATED;
    }

    // ---- Opus and volume categories ----

    @Override
    public OpusEncoder createEncoder(OpusEncoderMode mode) {
        try {
            return new Encoder(new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1,
                    mode == OpusEncoderMode.VOIP ? OpusApplication.OPUS_APPLICATION_VOIP : OpusApplication.OPUS_APPLICATION_AUDIO));
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encoder not created", e);
        }
    }

    private static final class Encoder implements OpusEncoder {
        private final io.github.jaredmdobson.concentus.OpusEncoder opus;

        Encoder(io.github.jaredmdobson.concentus.OpusEncoder opus) {
            this.opus = opus;
        }

        @Override
        public byte[] encode(short[] pcm) {
            byte[] out = new byte[1276];
            try {
                int n = opus.encode(pcm, 0, pcm.length, out, 0, out.length);
                return Arrays.copyOf(out, n);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoding failed", e);
            }
        }

        /** Nothing closes an encoder here. */
        @Override
        public boolean isClosed() {
            return false;
        }
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder();
    }

    @Override
    public void registerVolumeCategory(VolumeCategory category) {
        // Only a client's volume sliders list the categories; none is shown here.
    }
}
