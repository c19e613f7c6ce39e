package fr.syvalio.server;

import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;
import fr.syvalio.voice.VoiceBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Live call sessions, direct or for a group. Joined members share one voice
 * group through VoiceBridge; a call left with nobody joined, or with a single
 * member, ends. Ringing invites time out after 30 seconds, and a missed direct
 * invite is logged as a missed call message.
 */
public final class CallService {

    static final long RING_TIMEOUT_MS = 30_000L;

    static final long CALL_INTERVAL_MS = 2000L;
    /** Minimum gap between a sender's video frames, stretched as more members join. */
    static final long VIDEO_INTERVAL_MS = 80;

    private static final class Member {
        final UUID invitedBy;    // null = initiator or a group join
        boolean joined;
        boolean voice;           // voice membership granted
        final long since = System.currentTimeMillis();

        Member(UUID invitedBy, boolean joined) {
            this.invitedBy = invitedBy;
            this.joined = joined;
        }
    }

    private static final class Call {
        final UUID id = UUID.randomUUID();
        final UUID group;                  // null for a direct call
        final Map<UUID, Member> members = new LinkedHashMap<>();
        long since = System.currentTimeMillis();

        Call(UUID group) {
            this.group = group;
        }

        long joined() {
            return members.values().stream().filter(m -> m.joined).count();
        }
    }

    private static final Map<UUID, Call> calls = new HashMap<>();

    public static boolean fakeVoice = Boolean.getBoolean("syvalio.fakeVoice");

    private static final Map<UUID, Long> lastCall = new HashMap<>();
    private static final Map<UUID, Long> lastVideo = new HashMap<>();

    private CallService() {
    }

    public static boolean available() {
        return fakeVoice || VoiceBridge.available();
    }

    public static Packets.CallState stateFor(ServerPlayer p) {
        Call c = calls.get(p.getUUID());
        if (c == null) {
            return Packets.CallState.idle();
        }
        Member me = c.members.get(p.getUUID());
        List<Packets.Party> parties = new ArrayList<>();
        c.members.forEach((id, m) -> {
            if (!id.equals(p.getUUID())) {
                parties.add(new Packets.Party(id, PhoneService.nameFor(p.server, p.getUUID(), id),
                        PhoneService.numberOf(p.server, id), m.joined));
            }
        });
        // 2 = ringing here, 3 = connected, 1 = waiting for an answer
        int state = !me.joined ? Packets.CALL_INCOMING : c.joined() >= 2 ? Packets.CALL_ACTIVE : Packets.CALL_OUTGOING;
        // The headline party: whoever invited you, else a joined party, else anyone.
        Packets.Party main = parties.stream().filter(x -> x.uuid().equals(me.invitedBy)).findFirst()
                .or(() -> parties.stream().filter(Packets.Party::joined).findFirst())
                .or(() -> parties.stream().findFirst())
                .orElse(new Packets.Party(p.getUUID(), "?", "", false));
        return new Packets.CallState(state, main.uuid(), main.name(), main.number(),
                c.since, parties, groupName(p.server, c));
    }

    private static String groupName(MinecraftServer server, Call c) {
        GroupStore.Group g = GroupStore.get(server).group(c.group);
        return g == null ? "" : g.name();
    }

    private static Call groupCall(UUID group) {
        for (Call c : calls.values()) {
            if (group.equals(c.group)) {
                return c;
            }
        }
        return null;
    }

    /** Number of members joined in the group's running call, 0 if there is none. */
    static int inGroupCall(UUID group) {
        Call c = groupCall(group);
        return c == null ? 0 : (int) c.joined();
    }

    private static void showGroup(MinecraftServer server, Call c) {
        GroupStore.Group g = GroupStore.get(server).group(c.group);
        if (g != null) {
            GroupService.sync(server, g);
        }
    }

    private static ServerPlayer player(MinecraftServer server, UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    private static void push(MinecraftServer server, Call c) {
        for (UUID id : c.members.keySet()) {
            ServerPlayer sp = player(server, id);
            if (sp != null) {
                PacketDistributor.sendToPlayer(sp, stateFor(sp));
            }
        }
    }

    private static boolean rateOk(Map<UUID, Long> map, ServerPlayer p, long interval) {
        long now = System.currentTimeMillis();
        Long last = map.get(p.getUUID());
        if (last != null && now - last < interval) {
            return false;
        }
        map.put(p.getUUID(), now);
        return true;
    }

    public static void start(ServerPlayer p, List<UUID> targets) {
        if (!PhoneService.hasTablet(p) || targets.isEmpty() || Jammers.refuse(p)) {
            return;
        }
        if (!available()) {
            PhoneService.notice(p, "notice.calls_unavailable");
            return;
        }
        Call c = calls.get(p.getUUID());
        if (c != null && !c.members.get(p.getUUID()).joined) {
            // Still ringing here: no dialing out.
            PhoneService.notice(p, "notice.line_busy");
            return;
        }
        List<UUID> ok = new ArrayList<>();
        // Only the last refusal is reported.
        String refused = "";
        Object refusedArg = "";
        int room = PocketConfig.maxCallPlayers() - (c == null ? 1 : c.members.size());
        for (UUID t : new LinkedHashSet<>(targets)) {
            if (t.equals(p.getUUID()) || !PhoneService.knows(p, t)) {
                continue;
            }
            if (Moderation.get(p.server).blocks(p.getUUID(), t)) {
                refused = "notice.you_blocked";
                continue;
            }
            if (!PhoneService.reachable(player(p.server, t))
                    || Moderation.get(p.server).blocks(t, p.getUUID())) {
                refused = "notice.unreachable";
                refusedArg = PhoneService.nameFor(p.server, p.getUUID(), t);
                continue;
            }
            if (calls.containsKey(t)) {
                refused = "notice.line_busy";
            } else if (ok.size() >= room) {
                refused = "notice.call_full";
                refusedArg = PocketConfig.maxCallPlayers();
            } else {
                ok.add(t);
            }
        }
        if (!refused.isEmpty()) {
            PhoneService.notice(p, refused, refusedArg);
        }
        // Adding people to a running call uses a shorter interval.
        if (!ok.isEmpty() && rateOk(lastCall, p, c == null ? CALL_INTERVAL_MS : 500)) {
            if (c == null) {
                c = new Call(null);
                c.members.put(p.getUUID(), new Member(null, true));
                calls.put(p.getUUID(), c);
            }
            for (UUID t : ok) {
                c.members.put(t, new Member(p.getUUID(), false));
                calls.put(t, c);
            }
            push(p.server, c);
        }
    }

    /**
     * The group call button: joins the group's running call if it has one,
     * else opens one and rings every reachable member.
     */
    public static void startGroup(ServerPlayer p, UUID group) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        if (g == null || !PhoneService.hasTablet(p) || Jammers.refuse(p)) {
            return;
        }
        if (!available()) {
            PhoneService.notice(p, "notice.calls_unavailable");
            return;
        }
        Call mine = calls.get(p.getUUID());
        Call running = groupCall(g.id);
        if (mine != null) {
            // Already on this line: answer a ringing one; on another, busy.
            if (mine == running && !mine.members.get(p.getUUID()).joined) {
                answer(p, true);
            } else {
                PhoneService.notice(p, "notice.line_busy");
            }
            return;
        }
        if (!rateOk(lastCall, p, CALL_INTERVAL_MS)) {
            return;
        }
        if (running != null) {
            join(p, running);
            return;
        }
        Moderation mod = Moderation.get(p.server);
        List<UUID> ok = new ArrayList<>();
        for (UUID t : g.members()) {
            if (ok.size() >= PocketConfig.maxCallPlayers() - 1) {
                break;
            }
            ServerPlayer other = player(p.server, t);
            if (!t.equals(p.getUUID()) && PhoneService.reachable(other)
                    && PhoneService.hasTablet(other)
                    && !calls.containsKey(t) && !mod.apart(p.getUUID(), t)) {
                ok.add(t);
            }
        }
        if (ok.isEmpty()) {
            PhoneService.notice(p, "notice.group_call_nobody");
            return;
        }
        Call c = new Call(g.id);
        c.members.put(p.getUUID(), new Member(null, true));
        calls.put(p.getUUID(), c);
        for (UUID t : ok) {
            c.members.put(t, new Member(p.getUUID(), false));
            calls.put(t, c);
        }
        // Log the call in the group chat, already read by the caller.
        GroupService.post(p.server, g,
                g.event(p.getUUID(), "\u0001call", System.currentTimeMillis()));
        g.markRead(p.getUUID());
        push(p.server, c);
        showGroup(p.server, c);
    }

    /** Adds the player straight into a running group call, if there is room and voice connects. */
    private static void join(ServerPlayer p, Call c) {
        if (c.members.size() >= PocketConfig.maxCallPlayers()) {
            PhoneService.notice(p, "notice.call_full", PocketConfig.maxCallPlayers());
            return;
        }
        boolean first = c.joined() < 2;
        c.members.put(p.getUUID(), new Member(null, false));
        calls.put(p.getUUID(), c);
        if (!connect(p, c)) {
            c.members.remove(p.getUUID());
            calls.remove(p.getUUID());
            PhoneService.notice(p, "notice.voice_failed");
            return;
        }
        c.members.get(p.getUUID()).joined = true;
        if (first) {
            c.since = System.currentTimeMillis();
        }
        push(p.server, c);
        showGroup(p.server, c);
    }

    /** A member left the group: drops them from its call, without a missed call. */
    static void leftGroup(MinecraftServer server, UUID group, UUID member) {
        Call c = calls.get(member);
        if (c != null && group.equals(c.group)) {
            remove(server, c, member, false);
        }
    }

    /**
     * @param accept the recipient's answer from the phone's incoming screen.
     */
    public static void answer(ServerPlayer p, boolean accept) {
        if (accept && (!PhoneService.hasTablet(p) || Jammers.refuse(p))) {
            return;
        }
        Call c = calls.get(p.getUUID());
        if (c == null) {
            return;
        }
        Member me = c.members.get(p.getUUID());
        if (me.joined) {
            return;
        }
        if (!accept) {
            ServerPlayer inviter = player(p.server, me.invitedBy);
            // Group calls send no personal decline notice.
            if (inviter != null && c.group == null) {
                PhoneService.notice(inviter, "notice.call_declined",
                        PhoneService.nameFor(p.server, me.invitedBy, p.getUUID()));
            }
            remove(p.server, c, p.getUUID(), false);
            return;
        }
        if (!connect(p, c)) {
            String text = "notice.voice_failed";
            PhoneService.notice(p, text);
            ServerPlayer inviter = player(p.server, me.invitedBy);
            if (inviter != null && c.group == null) {
                PhoneService.notice(inviter, text);
            }
            remove(p.server, c, p.getUUID(), false);
            return;
        }
        boolean first = c.joined() < 2;
        me.joined = true;
        if (first) {
            c.since = System.currentTimeMillis();
        }
        push(p.server, c);
        showGroup(p.server, c);
    }

    /** Puts all joined members not yet in voice, plus the new one, into the voice line. */
    private static boolean connect(ServerPlayer newcomer, Call c) {
        List<ServerPlayer> in = new ArrayList<>();
        c.members.forEach((id, m) -> {
            ServerPlayer sp = m.joined && !m.voice ? player(newcomer.server, id) : null;
            if (sp != null) {
                in.add(sp);
            }
        });
        in.add(newcomer);
        if (!fakeVoice) { // all or nothing
            for (ServerPlayer sp : in) {
                if (!VoiceBridge.canJoin(sp)) {
                    return false;
                }
            }
        }
        for (ServerPlayer sp : in) {
            VoiceBridge.join(c.id, sp, "Pocket Link");
            c.members.get(sp.getUUID()).voice = true;
        }
        return true;
    }

    /**
     * Blocking: the blocker leaves any call shared with the other player.
     * No missed call is logged.
     */
    public static void separate(MinecraftServer server, UUID blocker, UUID other) {
        Call c = calls.get(blocker);
        if (c != null && c.members.containsKey(other)) {
            remove(server, c, blocker, false);
        }
    }

    public static boolean inCall(ServerPlayer p) {
        return calls.containsKey(p.getUUID());
    }

    public static void hangUp(ServerPlayer p) {
        Call c = calls.get(p.getUUID());
        if (c != null) {
            remove(p.server, c, p.getUUID(), false);
        }
    }

    /** Voice mod event: this player's connection just closed. */
    public static void voiceLeft(MinecraftServer server, UUID player) {
        Call c = calls.get(player);
        if (c == null || !c.members.get(player).joined) {
            return;
        }
        remove(server, c, player, false);
    }

    /**
     * One video frame from a joined player, fanned out as opaque bytes to the
     * other joined members of the call.
     */
    public static void videoFrame(ServerPlayer p, byte[] jpeg) {
        Call c = calls.get(p.getUUID());
        if (c == null || !c.members.get(p.getUUID()).joined || jpeg.length > 32000) {
            return;
        }
        // Empty frames skip the rate limit; the interval grows with the call size.
        if (jpeg.length > 0) {
            long interval = VIDEO_INTERVAL_MS * Math.max(1, (c.joined() + 2) / 4);
            if (!rateOk(lastVideo, p, interval)) {
                return;
            }
        }
        c.members.forEach((id, m) -> {
            ServerPlayer sp = m.joined && !id.equals(p.getUUID()) ? player(p.server, id) : null;
            if (sp != null) {
                PacketDistributor.sendToPlayer(sp, new Packets.VideoFrameOut(p.getUUID(), jpeg));
            }
        });
    }

    /**
     * Removes one member. A call with nobody joined, or with a single member
     * left, ends entirely; its still ringing members count as missed.
     */
    private static void remove(MinecraftServer server, Call c, UUID id, boolean missed) {
        drop(server, c, id, missed);
        long joined = c.joined();
        if (joined == 0 || joined == 1 && c.members.size() == 1) {
            for (UUID rest : new ArrayList<>(c.members.keySet())) {
                drop(server, c, rest, !c.members.get(rest).joined);
            }
        } else {
            push(server, c);
        }
        showGroup(server, c);
    }

    private static void drop(MinecraftServer server, Call c, UUID id, boolean missed) {
        Member m = c.members.remove(id);
        if (m == null) {
            return;
        }
        calls.remove(id);
        ServerPlayer sp = player(server, id);
        if (sp != null) {
            if (m.voice) {
                VoiceBridge.disconnect(sp);
            }
            PacketDistributor.sendToPlayer(sp, Packets.CallState.idle());
        }
        // Missed direct invites leave a message; group calls don't.
        if (missed && m.invitedBy != null && c.group == null) {
            MessageStore.get(server).add(m.invitedBy, id, "[Appel manqué]", "", System.currentTimeMillis());
            if (sp != null) {
                PhoneService.sync(sp);
            }
        }
    }

    /**
     * Jammed members are cut off; ringing members past the timeout drop out as
     * missed; joined members who went offline, died or lost their tablet drop too.
     */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        for (Call c : new LinkedHashSet<>(calls.values())) {
            for (UUID id : new ArrayList<>(c.members.keySet())) {
                Member m = c.members.get(id);
                if (m == null) {
                    continue;
                }
                ServerPlayer member = player(server, id);
                if (member != null && Jammers.isJammed(member)) {
                    remove(server, c, id, false);
                    PhoneService.notice(member, "notice.call_cut");
                    continue;
                }
                if (!m.joined) {
                    if (now - m.since > RING_TIMEOUT_MS) {
                        remove(server, c, id, true);
                    }
                    continue;
                }
                ServerPlayer sp = player(server, id);
                if (sp == null || sp.isDeadOrDying() || !PhoneService.hasTablet(sp)) {
                    remove(server, c, id, false);
                }
            }
        }
    }

    static void forget(UUID player) {
        lastCall.remove(player);
        lastVideo.remove(player);
    }

    static void clear() {
        calls.clear();
        lastCall.clear();
        lastVideo.clear();
    }
}
