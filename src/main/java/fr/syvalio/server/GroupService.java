package fr.syvalio.server;

import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Group threads: creating groups, invites, membership, messages and the state sent to the phone.
 * Reporting a group reports a single member.
 */
public final class GroupService {
    /** Throttle on invites sent per player. */
    private static final Throttle INVITES = new Throttle(6, 0.5);
    /** Translation key used as the name of a group created without one. */
    static final String UNNAMED = "syvalio.ui.groups.unnamed";

    private GroupService() {}

    static void forget(UUID p) { INVITES.forget(p); }

    static void clear() { INVITES.clear(); }

    /** A tablet carried and no jammer refusing the player — required by every group verb. */
    private static boolean ready(ServerPlayer p) {
        return PhoneService.hasTablet(p) && !Jammers.refuse(p);
    }

    private static Set<UUID> blocked(MinecraftServer server, UUID player) {
        return Moderation.get(server).blockedBy(player);
    }

    private static ServerPlayer online(MinecraftServer server, UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    /** Create a group and invite some contacts at once. */
    public static void create(ServerPlayer p, String name, List<UUID> targets) {
        if (!ready(p)) return;
        GroupStore store = GroupStore.get(p.server);
        if (store.of(p.getUUID()).size() >= GroupStore.MAX_JOINED) {
            PhoneService.notice(p, "notice.group_too_many"); return;
        }
        List<UUID> ok = invitable(p, null, targets);
        if (ok.isEmpty()) { PhoneService.notice(p, "notice.group_nobody"); return; }
        if (!INVITES.allow(p.getUUID())) { PhoneService.notice(p, "notice.slow_down"); return; }
        String clean = GroupStore.cleanName(name);
        GroupStore.Group g = store.create(p.getUUID(), clean.isEmpty() ? UNNAMED : clean);
        // The creation is recorded as an event in the thread itself.
        g.event(p.getUUID(), GroupStore.CREATED, System.currentTimeMillis());
        g.markRead(p.getUUID());
        send(p, g, ok);
        PhoneService.notice(p, "notice.group_created", g.name(), ok.size());
        sync(p.server, g);
    }

    /** Invite more contacts into an existing group. */
    public static void invite(ServerPlayer p, UUID group, List<UUID> targets) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        if (g == null || !ready(p)) return;
        List<UUID> ok = invitable(p, g, targets);
        if (ok.isEmpty()) {
            PhoneService.notice(p, full(g) ? "notice.group_full" : "notice.group_nobody", PocketConfig.maxGroupPlayers());
            return;
        }
        if (!INVITES.allow(p.getUUID())) { PhoneService.notice(p, "notice.slow_down"); return; }
        send(p, g, ok);
        PhoneService.notice(p, "notice.group_invited", ok.size());
        sync(p.server, g);
    }

    /** Full counts pending invites too — a pending invite is a seat already promised. */
    private static boolean full(GroupStore.Group g) {
        return g.members().size() + g.invites().size() >= PocketConfig.maxGroupPlayers();
    }

    /** Who may actually be invited: contacts of the inviter, not yet in or invited to the group, not
     kept apart by moderation, and with fewer than 20 pending invites. Creation goes through here too. */
    private static List<UUID> invitable(ServerPlayer p, GroupStore.Group g, Collection<UUID> targets) {
        int room = PocketConfig.maxGroupPlayers() - (g == null ? 1 : g.members().size() + g.invites().size());
        Moderation mod = Moderation.get(p.server);
        ContactBook book = ContactBook.get(p.server);
        GroupStore store = GroupStore.get(p.server);
        List<UUID> ok = new ArrayList<>();
        for (UUID t : new LinkedHashSet<>(targets)) {
            if (ok.size() >= room) break;
            if (t.equals(p.getUUID()) || !book.has(p.getUUID(), t) || mod.apart(p.getUUID(), t)) continue;
            if (g != null && (g.has(t) || g.invites().containsKey(t))) continue;
            if (store.invitesOf(t).size() >= GroupStore.MAX_INVITES) continue;
            ok.add(t);
        }
        return ok;
    }

    /** Deliver invites: recorded server-side, and the target's phone is notified. */
    private static void send(ServerPlayer p, GroupStore.Group g, List<UUID> targets) {
        for (UUID t : targets) {
            g.invite(t, p.getUUID());
            ServerPlayer other = online(p.server, t);
            if (other == null) continue;
            PhoneService.sync(other);
            // A jammed phone gets no notice; the invite is still recorded.
            if (Jammers.holds(other)) continue;
            PhoneService.notice(other, "notice.group_invite",
                PhoneService.nameFor(p.server, t, p.getUUID()), g.name());
        }
    }

    /** Answer an invite — only one actually addressed to you. */
    public static void answer(ServerPlayer p, UUID group, boolean accept) {
        if (!ready(p)) return;
        GroupStore store = GroupStore.get(p.server);
        GroupStore.Group g = store.group(group);
        if (g == null || !g.invites().containsKey(p.getUUID())) {
            PhoneService.notice(p, "notice.group_gone");
            PhoneService.sync(p); // drop the stale row from the UI
            return;
        }
        if (accept) {
            if (store.of(p.getUUID()).size() >= GroupStore.MAX_JOINED) {
                PhoneService.notice(p, "notice.group_too_many");
                return;
            }
            g.join(p.getUUID());
            post(p.server, g, g.event(p.getUUID(), GroupStore.JOINED, System.currentTimeMillis()));
            PhoneService.notice(p, "notice.group_joined", g.name());
        } else {
            g.uninvite(p.getUUID());
        }
        PhoneService.sync(p);
        sync(p.server, g);
    }

    public static void leave(ServerPlayer p, UUID group) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        if (g == null || !ready(p)) return;
        remove(p.server, g, p.getUUID());
        PhoneService.notice(p, "notice.group_left", g.name());
    }

    /**
     * Owner only: remove a member, or withdraw a pending invite with the same call.
     */
    public static void kick(ServerPlayer p, UUID group, UUID member) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        if (g == null || !ready(p) || !g.owner().equals(p.getUUID()) || member.equals(p.getUUID())) return;
        if (g.uninvite(member)) {
            // Pending invite: no message in the channel, just the invite list.
            ServerPlayer other = online(p.server, member);
            if (other != null) PhoneService.sync(other);
            sync(p.server, g);
            return;
        }
        if (!g.has(member)) return;
        remove(p.server, g, member);
        ServerPlayer other = online(p.server, member);
        if (other != null) PhoneService.notice(other, "notice.group_kicked", g.name());
    }

    public static void rename(ServerPlayer p, UUID group, String name) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        String clean = GroupStore.cleanName(name);
        if (g == null || !ready(p) || !g.owner().equals(p.getUUID())
            || clean.isEmpty() || clean.equals(g.name())) return;
        g.rename(clean);
        sync(p.server, g);
        // Pending invites show the name in the invitation itself.
        for (UUID u : g.invites().keySet()) {
            ServerPlayer other = online(p.server, u);
            if (other != null) PhoneService.sync(other);
        }
    }

    /** Remove a member from the thread and tell who remains; the last one leaves silently. */
    private static void remove(MinecraftServer server, GroupStore.Group g, UUID member) {
        // The member also leaves the group's call.
        CallService.leftGroup(server, g.id, member);
        g.leave(member);
        ServerPlayer gone = online(server, member);
        if (gone != null) PhoneService.sync(gone);
        if (g.members().isEmpty()) return;
        post(server, g, g.event(member, GroupStore.LEFT, System.currentTimeMillis()));
        sync(server, g);
    }

    /** Push the current state to every online member of the group. */
    static void sync(MinecraftServer server, GroupStore.Group g) {
        for (UUID u : g.members()) {
            ServerPlayer sp = online(server, u);
            if (sp != null) PhoneService.sync(sp);
        }
    }

    /** A message into the group. */
    static void message(ServerPlayer p, GroupStore.Group g, String text, String photo) {
        Packets.Msg m = g.add(p.getUUID(), text, photo, System.currentTimeMillis());
        g.markRead(p.getUUID()); // the sender has seen it
        post(p.server, g, m);
        sync(p.server, g);
    }

    /** Deliver to every online member who has not blocked the author. */
    static void post(MinecraftServer server, GroupStore.Group g, Packets.Msg m) {
        for (UUID u : g.members()) {
            ServerPlayer sp = online(server, u);
            if (sp == null) continue;
            if (blocked(server, u).contains(m.from())) continue;
            Packets.NewMessage out = new Packets.NewMessage(m, PhoneService.nameFor(server, u, m.from()), g.name());
            // A jammed phone has the message held instead of delivered.
            if (Jammers.holds(sp)) {
                Jammers.hold(sp, out);
                continue;
            }
            PacketDistributor.sendToPlayer(sp, out);
        }
    }

    static void open(ServerPlayer p, GroupStore.Group g) {
        g.markRead(p.getUUID());
        PacketDistributor.sendToPlayer(p, new Packets.ThreadData(
            g.id, g.thread(p.getUUID(), blocked(p.server, p.getUUID()), 100)));
        PhoneService.sync(p);
    }

    public static void report(ServerPlayer p, UUID group, UUID member, String reason) {
        GroupStore.Group g = GroupStore.get(p.server).of(p.getUUID(), group);
        if (g == null || !PhoneService.hasTablet(p)) return;
        List<Packets.Msg> thread = new ArrayList<>(g.thread(p.getUUID(), Set.of(), 30));
        thread.removeIf(GroupStore::isEvent); // an event is not something anyone said
        ModerationService.report(p, member, reason, thread);
    }

    /* --- state reads, merged into PhoneData packets --- */

    /** Test access to {@link #groupsOf}. */
    public static List<Packets.GroupInfo> groupsOfForTest(ServerPlayer p) { return groupsOf(p); }

    static List<Packets.GroupInfo> groupsOf(ServerPlayer p) {
        List<Packets.GroupInfo> out = new ArrayList<>();
        for (GroupStore.Group g : GroupStore.get(p.server).of(p.getUUID())) {
            List<Packets.GroupMember> members = new ArrayList<>();
            // State: 0 member, 1 invited, 2 former author.
            for (UUID u : g.members()) {
                members.add(member(p, u, 0));
            }
            for (UUID u : g.invites().keySet()) {
                members.add(member(p, u, 1));
            }
            for (UUID u : g.authors(p.getUUID())) {
                if (!g.has(u) && !g.invites().containsKey(u)) {
                    members.add(member(p, u, 2));
                }
            }
            // Keeps the packet bounded: no UI needs 150+ entries.
            if (members.size() > 150) members = new ArrayList<>(members.subList(0, 150));
            // Whether the group is in a voice call right now, asked per view.
            out.add(new Packets.GroupInfo(g.id, g.name(), g.owner(), CallService.inGroupCall(g.id), members));
        }
        return out;
    }

    private static Packets.GroupMember member(ServerPlayer viewer, UUID u, int state) {
        MinecraftServer server = viewer.server;
        boolean known = viewer.getUUID().equals(u) || ContactBook.get(server).has(viewer.getUUID(), u);
        // online status is only shown for yourself and saved contacts
        boolean online = known && server.getPlayerList().getPlayer(u) != null;
        return new Packets.GroupMember(u, PhoneService.nameFor(server, viewer.getUUID(), u),
            PhoneService.numberOf(server, u), online, known, state);
    }

    static List<Packets.GroupInvite> invitesOf(ServerPlayer p) {
        List<Packets.GroupInvite> out = new ArrayList<>();
        Set<UUID> blocked = blocked(p.server, p.getUUID());
        for (GroupStore.Group g : GroupStore.get(p.server).invitesOf(p.getUUID())) {
            UUID by = g.invites().get(p.getUUID());
            // Invites from blocked players are left out silently.
            if (by != null && !blocked.contains(by)) {
                out.add(new Packets.GroupInvite(g.id, g.name(),
                    PhoneService.nameFor(p.server, p.getUUID(), by), g.members().size()));
            }
        }
        return out;
    }

    /** Group threads in the conversation list, with their last message and unread count. */
    static List<Packets.Conv> convsOf(ServerPlayer p) {
        List<Packets.Conv> out = new ArrayList<>();
        Set<UUID> blocked = blocked(p.server, p.getUUID());
        for (GroupStore.Group g : GroupStore.get(p.server).of(p.getUUID())) {
            List<Packets.Msg> last = g.thread(p.getUUID(), blocked, 1);
            String text = last.isEmpty() ? "" : MessageStore.preview(last.get(0));
            out.add(new Packets.Conv(g.id, text, last.isEmpty() ? 0L : last.get(0).time(),
                g.unread(p.getUUID(), blocked)));
        }
        return out;
    }
}
