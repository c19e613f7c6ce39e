/*
 * Keeps, per player, an ordered set of saved contacts and a separate ordered set of incoming
 * requests, both stored with the overworld's saved data. get hands out the single instance, and
 * every mutator calls setDirty only when a set really changed, so the data is written back only
 * then. save and load turn each map into a compound keyed by the owner's UUID string, each list
 * holding the other players' UUIDs as int arrays.
 */
package fr.syvalio.server;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The address book: who saved whom, world-wide, plus pending contact requests.
 *
 * The book is one-directional: saving someone adds an entry for the owner only, never the
 * reverse one.
 */
public class ContactBook extends SavedData {
    public static final String NAME = "syvalio_contacts";

    /** Cap on saved contacts per owner. */
    public static final int MAX_CONTACTS = 500;

    /**
     * Owner → saved players, in the order they were added. An owner whose last contact is removed
     * keeps an empty set here, but write skips empty lists, so that entry is gone after a save and
     * reload.
     */
    private final Map<UUID, Set<UUID>> contacts = new HashMap<>();

    /** Cap on unanswered requests per recipient. */
    public static final int MAX_REQUESTS = 50;

    /** Recipient → the players asking to be saved by them. A request is not a contact. */
    private final Map<UUID, Set<UUID>> requests = new HashMap<>();

    public static ContactBook get(MinecraftServer server) {
        // computeIfAbsent returns the cached instance, or else loads it from disk through FACTORY,
        // or builds an empty one when there is no file.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * The null third argument means no data-fixer type is applied when the file is read.
     */
    public static final SavedData.Factory<ContactBook> FACTORY = new SavedData.Factory<>(
            ContactBook::new, ContactBook::load, null
    );

    /**
     * Returns the stored set itself, so changes made through it skip setDirty; an unknown owner
     * gets the immutable empty Set.of().
     */
    public Set<UUID> of(UUID owner) { return contacts.getOrDefault(owner, Set.of()); }

    public boolean has(UUID owner, UUID other) { return of(owner).contains(other); }

    public boolean add(UUID owner, UUID other) {
        if (owner.equals(other)) return false;
        Set<UUID> set = contacts.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        // Refused at the cap or on a duplicate. With 500 contacts, any new add returns false, and
        // so does a second add of the same player.
        if (set.size() >= MAX_CONTACTS || !set.add(other)) return false;
        setDirty();
        return true;
    }

    public boolean remove(UUID owner, UUID other) {
        Set<UUID> set = contacts.get(owner);
        if (set == null || !set.remove(other)) return false;
        setDirty();
        return true;
    }

    /** Requests waiting on this player, in the order they arrived. */
    public Set<UUID> requestsTo(UUID player) { return requests.getOrDefault(player, Set.of()); }

    /** Record a request to be saved; only the cap is enforced here. */
    public boolean request(UUID from, UUID to) {
        if (from.equals(to)) return false;
        Set<UUID> set = requests.computeIfAbsent(to, k -> new LinkedHashSet<>());
        if (set.size() >= MAX_REQUESTS || !set.add(from)) return false;
        setDirty();
        return true;
    }

    /** Withdraw/decline/delete a request — same thing from either side. */
    public boolean dropRequest(UUID from, UUID to) {
        Set<UUID> set = requests.get(to);
        if (set == null || !set.remove(from)) return false;
        // Unlike remove, an emptied recipient entry is dropped from the map at once.
        if (set.isEmpty()) requests.remove(to);
        setDirty();
        return true;
    }

    private static CompoundTag write(Map<UUID, Set<UUID>> src) {
        CompoundTag all = new CompoundTag();
        src.forEach((owner, set) -> {
            ListTag l = new ListTag();
            for (UUID u : set) l.add(NbtUtils.createUUID(u));
            if (!l.isEmpty()) all.put(owner.toString(), l);
        });
        return all;
    }

    private static void read(CompoundTag all, Map<UUID, Set<UUID>> into) {
        for (String key : all.getAllKeys()) {
            Set<UUID> set = new LinkedHashSet<>();
            // Only int-array elements are read, which is the form createUUID writes; a list of
            // another type yields an empty set.
            for (Tag t : all.getList(key, Tag.TAG_INT_ARRAY)) set.add(NbtUtils.loadUUID(t));
            into.put(UUID.fromString(key), set);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("contacts", write(contacts));
        tag.put("requests", write(requests));
        return tag;
    }

    public static ContactBook load(CompoundTag tag, HolderLookup.Provider registries) {
        ContactBook b = new ContactBook();
        read(tag.getCompound("contacts"), b.contacts);
        read(tag.getCompound("requests"), b.requests);
        return b;
    }
}
