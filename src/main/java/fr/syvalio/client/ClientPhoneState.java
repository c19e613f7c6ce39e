/*
 * Holds the client's copy of the phone's data as public static mutable fields, shared by the
 * packet handlers and the screens. apply fills them from a PhoneState snapshot and marks the state
 * synced; reset returns them to defaults. The query helpers turn the lists into names, unread
 * counts and orderings: by recency for contacts and conversations, and by notice and tape history
 * for transient text.
 */
package fr.syvalio.client;

import fr.syvalio.data.Binding;
import fr.syvalio.data.TabletBindings;
import fr.syvalio.network.Packets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ClientPhoneState {

    public record Talk(UUID id, String name, Packets.Contact contact, Packets.GroupInfo group) {
    }

    private ClientPhoneState() {
    }

    /**
     * Demo fields, callStartLocal, lastNoticeKey and lastNoticeAt are not reset.
     */
    public static void reset() {
        me = new UUID(0, 0);
        number = "-- -- -- --";
        name = "";
        contacts = new ArrayList<>();
        strangers = new ArrayList<>();
        convs = new ArrayList<>();
        blocked = new ArrayList<>();
        requests = new ArrayList<>();
        groups = new LinkedHashMap<>();
        invites = new ArrayList<>();
        photos = new ArrayList<>();
        musicJammed = false;
        jammed = false;
        synced = false;
        exposure = false;
        camera = false;
        voice = false;
        call = Packets.CallState.idle();
        threads.clear();
        tape.clear();
        lastNotice = "";
        lastTakenPhoto = "";
    }

    /**
     * Contacts are split by their saved flag into contacts and strangers, and every list is copied
     * fresh. Groups keep packet order in a LinkedHashMap. Photos, threads, call and jam flags are
     * left untouched.
     */
    public static void apply(Packets.PhoneState s) {
        me = s.me();
        number = s.number();
        name = s.name();
        contacts = new ArrayList<>();
        strangers = new ArrayList<>();
        for (Packets.Contact c : s.contacts())
            (c.saved() ? contacts : strangers).add(c);
        convs = new ArrayList<>(s.convs());
        blocked = new ArrayList<>(s.blocked());
        requests = new ArrayList<>(s.requests());
        invites = new ArrayList<>(s.invites());
        groups = new LinkedHashMap<>();
        for (Packets.GroupInfo g : s.groups()) groups.put(g.id(), g);
        voice = s.voice();
        camera = s.camera();
        exposure = s.exposure();
        synced = true;
    }

    /**
     * Searches contacts, then strangers, then blocked, and returns the first match.
     */
    public static Optional<Packets.Contact> contact(UUID uuid) {
        return contacts.stream().filter(c -> c.uuid().equals(uuid)).findFirst()
                .or(() -> strangers.stream().filter(c -> c.uuid().equals(uuid)).findFirst())
                .or(() -> blocked.stream().filter(c -> c.uuid().equals(uuid)).findFirst());
    }

    public static boolean isBlocked(UUID uuid) {
        return blocked.stream().anyMatch(c -> c.uuid().equals(uuid));
    }

    /**
     * Resolution order: our own id gives our name, a group id gives its translated name, then a
     * contact name, and finally "?".
     */
    public static String displayName(UUID uuid) {
        if (uuid.equals(me)) return name;
        Packets.GroupInfo g = group(uuid);
        if (g != null) return groupName(g);
        return contact(uuid).map(Packets.Contact::name).orElse("?");
    }

    public static Packets.GroupInfo group(UUID id) {
        return id == null ? null : groups.get(id);
    }

    public static String groupName(Packets.GroupInfo g) {
        return Tr.msg(g.name());
    }

    public static Packets.GroupMember member(Packets.GroupInfo g, UUID id) {
        if (g == null) return null;
        for (Packets.GroupMember m : g.members())
            if (m.uuid().equals(id)) return m;
        return null;
    }

    public static String memberName(Packets.GroupInfo g, UUID id) {
        Packets.GroupMember m = member(g, id);
        // A group member's own entry wins; otherwise the global display name is used.
        return m == null ? displayName(id) : m.name();
    }

    /**
     * Everything you can write to: one entry per contact plus a row per group, latest exchange first.
     */
    public static List<Talk> talks() {
        List<Talk> out = new ArrayList<>();
        for (Packets.Contact c : contactsByRecency())
            out.add(new Talk(c.uuid(), c.name(), c, null));
        for (Packets.GroupInfo g : groups.values())
            out.add(new Talk(g.id(), groupName(g), null, g));
        // The sort is stable and newest first; talks with no conversation count as time 0 and sink
        // to the end. Ties keep the order in which they were added: contacts in recency order,
        // then groups.
        out.sort(Comparator.comparingLong((Talk t) -> conv(t.id()).map(Packets.Conv::time).orElse(0L)).reversed());
        return out;
    }

    public static int unread(UUID other) {
        // Sums over every conversation with that party, so duplicates add up, while conv() returns
        // only the first.
        return convs.stream().filter(c -> c.other().equals(other)).mapToInt(Packets.Conv::unread).sum();
    }

    public static int totalUnread() {
        return convs.stream().mapToInt(Packets.Conv::unread).sum();
    }

    public static Optional<Packets.Conv> conv(UUID other) {
        return convs.stream().filter(c -> c.other().equals(other)).findFirst();
    }

    /** Contacts sorted by latest exchange, then online first, then by name. */
    public static List<Packets.Contact> contactsByRecency() {
        List<Packets.Contact> out = new ArrayList<>(contacts);
        out.addAll(strangers);
        // A blocked contact who had a conversation stays in the messages list.
        for (Packets.Contact c : blocked)
            if (conv(c.uuid()).isPresent() && out.stream().noneMatch(o -> o.uuid().equals(c.uuid())))
                out.add(c);
        out.sort((a, b) -> {
            long ta = conv(a.uuid()).map(Packets.Conv::time).orElse(0L);
            long tb = conv(b.uuid()).map(Packets.Conv::time).orElse(0L);
            // For example, times 500 and 900 put b first; equal times put online before offline,
            // then names case-insensitively.
            if (ta != tb) return Long.compare(tb, ta);
            if (a.online() != b.online()) return a.online() ? -1 : 1;
            return a.name().compareToIgnoreCase(b.name());
        });
        return out;
    }

    /**
     * Newest first, capped at six lines: the seventh push drops the oldest.
     */
    public static void pushTape(String line) {
        tape.addFirst(line);
        while (tape.size() > 6) tape.removeLast();
    }

    public static void notice(String text) {
        // Clears the key, so callers that have a server key set it after this call; the timestamp
        // drives the two-second window in ClientHandlers.callState.
        lastNoticeKey = "";
        lastNotice = text;
        lastNoticeAt = System.currentTimeMillis();
    }

    /** Reads a slot off a binding map, null when there is no map. */
    public static Binding binding(TabletBindings b, String key) {
        return b == null ? null : b.get(key);
    }

    public static List<Packets.Contact> contacts = new ArrayList<>();
    public static List<Packets.Contact> strangers = new ArrayList<>();
    public static List<Packets.Conv> convs = new ArrayList<>();
    public static List<Packets.Contact> blocked = new ArrayList<>();
    public static List<Packets.Contact> requests = new ArrayList<>();
    public static Map<UUID, Packets.GroupInfo> groups = new LinkedHashMap<>();
    public static List<Packets.GroupInvite> invites = new ArrayList<>();
    public static List<String> photos = new ArrayList<>();
    public static Packets.CallState call = Packets.CallState.idle();
    public static boolean demo;
    public static long callStartLocal = System.currentTimeMillis();

    public static TabletBindings demoBindings = TabletBindings.EMPTY;
    public static int demoShell = -1;
    /**
     * Read once, when the class loads, from the syvalio.demoPhone system property; true only
     * when that property is "true".
     */
    public static boolean demoPhone = Boolean.getBoolean("syvalio.demoPhone");
    public static UUID me = new UUID(0, 0);
    public static String number = "-- -- -- --";
    public static String name = "";
    public static boolean voice;
    public static boolean camera;
    public static boolean exposure;
    public static boolean synced;
    public static boolean jammed;
    public static boolean musicJammed;

    /**
     * Keyed by the other party, either a contact or a group id; only threads present here receive
     * new messages.
     */
    public static final Map<UUID, List<Packets.Msg>> threads = new HashMap<>();
    public static final Deque<String> tape = new ArrayDeque<>();
    public static String lastNotice = "";
    /** Stable identifier of {@link #lastNotice}, empty when produced locally. */
    public static String lastNoticeKey = "";
    public static long lastNoticeAt;
    public static String lastTakenPhoto = "";
}
