/*
 * Persists player-to-player messages and per-player photo galleries as world saved data, created
 * or loaded through FACTORY on the overworld storage. Each message is filed into one conversation
 * keyed by the unordered pair of participants. Three indexes stay in step: talks by pair,
 * conversations per player, and a global id map whose insertion order lets add evict the oldest
 * message overall. New messages start unread, and markRead clears only those addressed to the
 * reader. Every mutation calls setDirty so the game writes the store on its next save.
 */
package fr.syvalio.server;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Serializable messenger data: no visible time limit, but bounded per conversation
 * and globally so the world file cannot grow forever.
 */
public class MessageStore extends SavedData {
    public static final String NAME = "syvalio_messages";
    /**
     * Global cap across all conversations, enforced in add by evicting from the front of byId.
     */
    public static final int MAX_MESSAGES = 20_000;
    /**
     * Per-conversation cap, applied in add before the global one.
     */
    public static final int MAX_PER_THREAD = 300;
    /**
     * Limit in UTF-16 units, applied by clean after stripping.
     */
    public static final int MAX_TEXT = 256;

    /**
     * One row per conversation for a viewer: the other participant, a preview of the newest
     * message, its time, and how many messages addressed to the viewer are still unread.
     */
    public record Summary(UUID other, String lastText, long lastTime, int unread) {}

    // Order-independent pair key for one conversation.
    private record Pair(UUID a, UUID b) {
        static Pair of(UUID x, UUID y) {
            // Sorting the two UUIDs makes Pair.of(x, y) equal Pair.of(y, x), so both participants
            // reach the same Talk; when x equals y both fields hold the same UUID.
            return x.compareTo(y) <= 0 ? new Pair(x, y) : new Pair(y, x);
        }

        UUID other(UUID me) {
            // Returns a for any argument that is not a, so callers must pass one of the two
            // participants.
            return a.equals(me) ? b : a;
        }
    }

    // All messages of a conversation in chronological order.
    private static final class Talk {
        final Pair pair;
        final List<Packets.Msg> messages = new ArrayList<>();
        /**
         * Ids of messages their recipient has not read; removeOldest drops an id together with its
         * message, so every id here is also in messages.
         */
        final Set<Long> unread = new HashSet<>();

        Talk(Pair pair) {
            this.pair = pair;
        }

        int unread(UUID reader) {
            // Shortcut for the common case; otherwise the whole thread is scanned, so the cost
            // grows with thread length.
            if (unread.isEmpty()) return 0;
            int n = 0;
            for (Packets.Msg m : messages) if (m.to().equals(reader) && unread.contains(m.id())) n++;
            return n;
        }

        Packets.Msg last() {
            // Requires a non-empty list; removeOldest deletes a Talk as soon as its last message
            // goes, so stored talks always have one.
            return messages.get(messages.size() - 1);
        }
    }

    /**
     * talks, byPlayer and byId must agree: file adds a message to all three and removeOldest
     * removes it from all three.
     */
    private final Map<Pair, Talk> talks = new HashMap<>();
    // Conversations reachable from one player, in registration order.
    private final Map<UUID, Set<Talk>> byPlayer = new HashMap<>();
    /**
     * add assigns increasing ids and load files messages sorted by id, so insertion order equals
     * id order and the first entry is always the oldest message still stored.
     */
    private final LinkedHashMap<Long, Talk> byId = new LinkedHashMap<>();
    /**
     * Per-owner photo lists, oldest first.
     */
    private final Map<UUID, List<String>> gallery = new LinkedHashMap<>();
    private long nextId = 1;

    /** Adds a photo to the owner's private phone gallery. */
    public void addToGallery(UUID owner, String photo) {
        List<String> list = gallery.computeIfAbsent(owner, k -> new ArrayList<>());
        // Duplicates are ignored without marking dirty, and re-adding a photo does not move it to
        // the newest position.
        if (!list.contains(photo)) {
            list.add(photo);
            // Keep at most 200 photos per owner, dropping the oldest.
            while (list.size() > 200) list.remove(0);
            setDirty();
        }
    }

    /**
     * The game calls MessageStore::new when no data exists and load when it does; no data-fix type
     * is passed.
     */
    public static final SavedData.Factory<MessageStore> FACTORY =
            new SavedData.Factory<>(MessageStore::new, MessageStore::load, null);

    public static MessageStore get(MinecraftServer server) {
        // The store always lives on the overworld, so every dimension shares one instance under
        // NAME.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Drops control characters, strips surrounding whitespace and caps the length. */
    public static String clean(String text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder(text.length());
        // Keeps code points 32 and above except 127, so tabs, newlines and the other C0 controls
        // are removed.
        text.codePoints().filter(c -> c >= 32 && c != 127).forEach(b::appendCodePoint);
        String s = b.toString().strip();
        // Example: "  hi\n" becomes "hi"; a longer result keeps only its first MAX_TEXT units.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    /**
     * @param photo the attached photo, or null or "" for a text-only message.
     */
    public Packets.Msg add(UUID from, UUID to, String text, String photo, long time) {
        // The id is taken before filing, and a null photo becomes "" so the photo().isEmpty()
        // checks used elsewhere hold; only the text is cleaned.
        Packets.Msg m = new Packets.Msg(nextId++, from, to, time, clean(text), photo == null ? "" : photo);
        Talk t = file(m, false);
        while (t.messages.size() > MAX_PER_THREAD) removeOldest(t);
        while (byId.size() > MAX_MESSAGES) removeOldest(byId.values().iterator().next());
        // Since one message was just added, each trim loop above removes at most one message; for
        // example the 301st message of a thread evicts that thread's oldest, and the global trim
        // can empty and delete another conversation.
        setDirty();
        return m;
    }

    private Talk file(Packets.Msg m, boolean read) {
        // Creates the Talk on the first message between the pair.
        Talk t = talks.computeIfAbsent(Pair.of(m.from(), m.to()), Talk::new);
        t.messages.add(m);
        // add always passes false; load passes the saved read flag.
        if (!read) t.unread.add(m.id());
        byId.put(m.id(), t);
        // Registered for both sides; for a message to oneself both calls hit the same set.
        byPlayer.computeIfAbsent(m.from(), k -> new LinkedHashSet<>()).add(t);
        byPlayer.computeIfAbsent(m.to(), k -> new LinkedHashSet<>()).add(t);
        return t;
    }

    private void removeOldest(Talk t) {
        // Index 0 is the oldest because file only appends.
        Packets.Msg m = t.messages.remove(0);
        t.unread.remove(m.id());
        byId.remove(m.id());
        // The Talk stays while it has messages; once empty it is dropped from talks and from both
        // players' sets, and a player left with no conversations is removed from byPlayer.
        if (!t.messages.isEmpty()) return;
        talks.remove(t.pair);
        for (UUID u : new UUID[] {t.pair.a(), t.pair.b()}) {
            Set<Talk> set = byPlayer.get(u);
            if (set != null) {
                set.remove(t);
                if (set.isEmpty()) byPlayer.remove(u);
            }
        }
    }

    private Set<Talk> of(UUID player) {
        // Returns the live set, or an immutable empty one for unknown players; callers here only
        // read it.
        return byPlayer.getOrDefault(player, Set.of());
    }

    /** Chronological window of a conversation: the newest messages up to `limit`. */
    public List<Packets.Msg> thread(UUID a, UUID b, int limit) {
        Talk t = talks.get(Pair.of(a, b));
        if (t == null) return List.of();
        int n = t.messages.size();
        // Example: 10 messages with limit 4 returns indices 6 to 9; the copy keeps callers from
        // holding a view of the live list.
        return new ArrayList<>(t.messages.subList(Math.max(0, n - limit), n));
    }

    /** Marks every message from `other` to `reader` as read. */
    public void markRead(UUID reader, UUID other) {
        Talk t = talks.get(Pair.of(reader, other));
        // Only messages addressed to the reader are cleared, and setDirty runs only if at least
        // one id was actually removed.
        if (t == null || t.unread.isEmpty()) return;
        boolean changed = false;
        for (Packets.Msg m : t.messages) {
            if (m.to().equals(reader) && t.unread.remove(m.id())) changed = true;
        }
        if (changed) setDirty();
    }

    /** Newest conversation first, with labels and unread counts for one viewer. */
    public List<Summary> summaries(UUID player) {
        List<Summary> out = new ArrayList<>();
        for (Talk t : of(player)) {
            Packets.Msg m = t.last();
            // Each unread count rescans that whole thread.
            out.add(new Summary(t.pair.other(player), preview(m), m.time(), t.unread(player)));
        }
        // The list sort is stable, so conversations with equal last times keep their byPlayer
        // order.
        out.sort(java.util.Comparator.comparingLong(Summary::lastTime).reversed());
        return out;
    }

    /** How the messenger excerpts a message: text, a photo, or photo + text. */
    static String preview(Packets.Msg m) {
        // Example: a photo with text "" gives "[Photo]", with text "hi" gives "[Photo] hi".
        return m.photo().isEmpty() ? m.text()
                : m.text().isEmpty() ? "[Photo]" : "[Photo] " + m.text();
    }

    /** Whether `player` may view `photo`: in their gallery, or sent or received in any conversation. */
    public boolean canSee(UUID player, String photo) {
        if (gallery.getOrDefault(player, List.of()).contains(photo)) return true;
        // Checks the gallery first, then scans every message of every conversation the player is
        // in, sent or received.
        for (Talk t : of(player)) for (Packets.Msg m : t.messages) if (m.photo().equals(photo)) return true;
        return false;
    }

    public boolean hasConversation(UUID a, UUID b) {
        // Order-independent because of Pair.of.
        return talks.containsKey(Pair.of(a, b));
    }

    /** Senders from whom `player` received `photo`. */
    public Set<UUID> sendersOf(UUID player, String photo) {
        Set<UUID> out = new LinkedHashSet<>();
        for (Talk t : of(player)) for (Packets.Msg m : t.messages)
            if (m.to().equals(player) && m.photo().equals(photo)) out.add(m.from());
        return out;
    }

    /** Photos received by `player`, newest first within each conversation, mapped to their senders. */
    public Map<String, Set<UUID>> receivedPhotos(UUID player) {
        Map<String, Set<UUID>> out = new LinkedHashMap<>();
        // Walking each thread backwards puts newer photos first; a photo keeps the position of its
        // first encounter and only gains senders later.
        for (Talk t : of(player)) for (int i = t.messages.size() - 1; i >= 0; i--) {
            Packets.Msg m = t.messages.get(i);
            if (!m.photo().isEmpty() && m.to().equals(player))
                out.computeIfAbsent(m.photo(), k -> new LinkedHashSet<>()).add(m.from());
        }
        return out;
    }

    /** Phone gallery photos, newest first, then conversation photos. */
    public List<String> photosOf(UUID player) {
        Set<String> out = new LinkedHashSet<>();
        List<String> own = gallery.getOrDefault(player, List.of());
        // Gallery photos go in newest first; the LinkedHashSet ignores later duplicates, so a
        // photo also seen in a conversation keeps its gallery position.
        for (int i = own.size() - 1; i >= 0; i--) out.add(own.get(i));
        for (Talk t : of(player)) for (int i = t.messages.size() - 1; i >= 0; i--)
            if (!t.messages.get(i).photo().isEmpty()) out.add(t.messages.get(i).photo());
        return new ArrayList<>(out);
    }

    public int size() {
        // Total messages across all conversations.
        return byId.size();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Messages are written in global ID order.
        List<Packets.Msg> all = new ArrayList<>(byId.size());
        // Messages are gathered from talks and sorted by id so load rebuilds byId in id order.
        Set<Long> unread = new HashSet<>();
        for (Talk t : talks.values()) {
            all.addAll(t.messages);
            unread.addAll(t.unread);
        }
        all.sort(java.util.Comparator.comparingLong(Packets.Msg::id));
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Packets.Msg m : all) {
            CompoundTag t = write(m);
            // Only read messages get the key; a missing "read" loads as false, which means unread.
            if (!unread.contains(m.id())) t.putBoolean("read", true);
            list.add(t);
        }
        tag.put("messages", list);
        // Saved so ids of evicted messages are not handed out again.
        tag.putLong("nextId", nextId);

        CompoundTag gal = new CompoundTag();
        gallery.forEach((owner, photos) -> {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            photos.forEach(p -> l.add(net.minecraft.nbt.StringTag.valueOf(p)));
            // Keyed by the owner's UUID string; each list keeps oldest-first order.
            gal.put(owner.toString(), l);
        });
        tag.put("gallery", gal);
        return tag;
    }

    static CompoundTag write(Packets.Msg m) {
        CompoundTag t = new CompoundTag();
        t.putLong("id", m.id());
        t.putUUID("from", m.from());
        t.putUUID("to", m.to());
        t.putLong("time", m.time());
        t.putString("text", m.text());
        // Text-only messages omit the key, and read gets "" back from getString for it.
        if (!m.photo().isEmpty()) t.putString("photo", m.photo());
        return t;
    }

    static Packets.Msg read(CompoundTag t) {
        return new Packets.Msg(t.getLong("id"), t.getUUID("from"), t.getUUID("to"),
                t.getLong("time"), t.getString("text"), t.getString("photo"));
    }

    public static MessageStore load(CompoundTag tag, HolderLookup.Provider registries) {
        MessageStore s = new MessageStore();
        long last = 0;
        // Type 10 selects compound entries.
        for (Tag raw : tag.getList("messages", 10)) {
            CompoundTag t = (CompoundTag) raw;
            Packets.Msg m = read(t);
            // Goes through file so all indexes are rebuilt; the caps are not reapplied on load.
            s.file(m, t.getBoolean("read"));
            last = Math.max(last, m.id());
        }
        CompoundTag gal = tag.getCompound("gallery");
        for (String key : gal.getAllKeys()) {
            List<String> photos = new ArrayList<>();
            // Type 8 selects string entries.
            for (Tag p : gal.getList(key, 8)) photos.add(p.getAsString());
            s.gallery.put(UUID.fromString(key), photos);
        }
        // Never hand out an id already used by a loaded message.
        s.nextId = Math.max(tag.getLong("nextId"), last + 1);
        return s;
    }
}
