/*
 * Keeps per-player block lists and a bounded list of abuse reports as world saved data on the
 * overworld storage. Blocks are one-directional sets keyed by owner, and apart treats a block in
 * either direction as separating two players. Reports get increasing ids, are closed by replacing
 * the record with a closed copy, and are evicted closed-first once over the cap. Saved reports
 * keep only each message's sender, time, text and whether a photo was attached, so load rebuilds
 * messages with id 0 and a recipient inferred from the two parties.
 */
package fr.syvalio.server;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-owned blocks and reports across UUIDs. Player names are never an identity key.
 * Lists are bounded.
 */
public class Moderation extends SavedData {
    public static final String NAME = "syvalio_moderation";
    /**
     * Per-owner cap; block refuses new entries once reached instead of evicting.
     */
    public static final int MAX_BLOCKED = 500;
    /**
     * Cap enforced in addReport by eviction.
     */
    public static final int MAX_REPORTS = 500;
    public static final int REPORT_MESSAGES = 30;
    public static final List<String> REASONS = List.of("Insultes", "Harcèlement", "Spam", "Autre");

    /**
     * Records are immutable, so close returns a copy with closed set to true.
     */
    public record Report(int id, UUID reporter, UUID reported, long time,
                         String reason, List<Packets.Msg> messages, boolean closed) {
        Report close() {
            return new Report(id, reporter, reported, time, reason, messages, true);
        }
    }

    /**
     * Owner to the UUIDs they block, in insertion order; owners with empty sets are removed.
     */
    private final Map<UUID, Set<UUID>> blocked = new HashMap<>();
    /**
     * Oldest first, with ids increasing along the list.
     */
    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;

    public static final SavedData.Factory<Moderation> FACTORY =
            new SavedData.Factory<>(Moderation::new, Moderation::load, null);

    public static Moderation get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public Set<UUID> blockedBy(UUID owner) {
        // Returns the live set, or an immutable empty one for owners without blocks.
        return blocked.getOrDefault(owner, Set.of());
    }

    public boolean blocks(UUID owner, UUID other) {
        return blockedBy(owner).contains(other);
    }

    /** A block in either direction makes a conversation jointly unavailable. */
    public boolean apart(UUID a, UUID b) {
        return blocks(a, b) || blocks(b, a);
    }

    public boolean block(UUID owner, UUID other) {
        // Blocking oneself is rejected.
        if (owner.equals(other)) return false;
        Set<UUID> set = blocked.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        // Returns false when the owner is at the cap or already blocks other, and nothing is
        // marked dirty.
        if (set.size() >= MAX_BLOCKED || !set.add(other)) return false;
        setDirty();
        return true;
    }

    public boolean unblock(UUID owner, UUID other) {
        Set<UUID> set = blocked.get(owner);
        if (set != null && set.remove(other)) {
            // Keeps the rule that no owner maps to an empty set.
            if (set.isEmpty()) blocked.remove(owner);
            setDirty();
            return true;
        }
        return false;
    }

    public Report addReport(UUID reporter, UUID reported, long time, String reason,
                            List<Packets.Msg> messages) {
        // The immutable copy means later changes to the caller's list do not alter the report.
        Report r = new Report(nextId++, reporter, reported, time, reason, List.copyOf(messages), false);
        reports.add(r);
        // Evict closed reports first, then the oldest remaining ones, to enforce the cap.
        int i = 0;
        // Example: with 501 reports where index 3 is closed, this loop removes index 3; if none is
        // closed, i runs past the end and the next loop removes index 0, the oldest.
        while (reports.size() > MAX_REPORTS && i < reports.size()) {
            if (reports.get(i).closed()) reports.remove(i);
            else i++;
        }
        while (reports.size() > MAX_REPORTS) reports.remove(0);
        setDirty();
        return r;
    }

    public boolean hasOpenReport(UUID reporter, UUID reported) {
        // Linear scan of all reports.
        return reports.stream().anyMatch(r -> !r.closed()
                && r.reporter().equals(reporter) && r.reported().equals(reported));
    }

    public Optional<Report> report(int id) {
        // Empty once the report has been evicted.
        return reports.stream().filter(r -> r.id() == id).findFirst();
    }

    public List<Report> reports(boolean openOnly) {
        List<Report> out = new ArrayList<>();
        // Newest first.
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (!openOnly || !reports.get(i).closed()) out.add(reports.get(i));
        }
        return out;
    }

    public boolean close(int id) {
        for (int i = 0; i < reports.size(); i++) {
            Report r = reports.get(i);
            // Unknown or already closed ids return false without marking dirty.
            if (r.id() == id && !r.closed()) {
                reports.set(i, r.close());
                setDirty();
                return true;
            }
        }
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag b = new CompoundTag();
        blocked.forEach((owner, set) -> {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            // Each UUID is written as an int array tag, read back with type 11 in load.
            set.forEach(u -> l.add(NbtUtils.createUUID(u)));
            b.put(owner.toString(), l);
        });
        tag.put("blocked", b);

        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Report r : reports) {
            CompoundTag t = new CompoundTag();
            t.putInt("id", r.id());
            t.putUUID("reporter", r.reporter());
            t.putUUID("reported", r.reported());
            t.putLong("time", r.time());
            t.putString("reason", r.reason());
            t.putBoolean("closed", r.closed());
            net.minecraft.nbt.ListTag msgs = new net.minecraft.nbt.ListTag();
            for (Packets.Msg m : r.messages()) {
                CompoundTag mt = new CompoundTag();
                mt.putUUID("from", m.from());
                mt.putLong("time", m.time());
                mt.putString("text", m.text());
                // The photo name is not saved, only a flag; message ids and recipients are not
                // saved either.
                if (!m.photo().isEmpty()) mt.putBoolean("photo", true);
                msgs.add(mt);
            }
            t.put("messages", msgs);
            list.add(t);
        }
        tag.put("reports", list);
        tag.putInt("nextId", nextId);
        return tag;
    }

    public static Moderation load(CompoundTag tag, HolderLookup.Provider registries) {
        Moderation m = new Moderation();
        CompoundTag b = tag.getCompound("blocked");
        for (String key : b.getAllKeys()) {
            Set<UUID> set = new LinkedHashSet<>();
            for (Tag u : b.getList(key, 11)) set.add(NbtUtils.loadUUID(u));
            // Empty lists are skipped so the no-empty-set rule holds after loading.
            if (!set.isEmpty()) m.blocked.put(UUID.fromString(key), set);
        }
        for (Tag raw : tag.getList("reports", 10)) {
            CompoundTag t = (CompoundTag) raw;
            UUID reporter = t.getUUID("reporter");
            UUID reported = t.getUUID("reported");
            List<Packets.Msg> msgs = new ArrayList<>();
            for (Tag mr : t.getList("messages", 10)) {
                CompoundTag mt = (CompoundTag) mr;
                UUID from = mt.getUUID("from");
                // Messages from the reporter go to the reported player and all others to the
                // reporter; the photo field is non-empty exactly when the flag was saved.
                msgs.add(new Packets.Msg(0, from, from.equals(reporter) ? reported : reporter,
                        mt.getLong("time"), mt.getString("text"), mt.getBoolean("photo") ? "photo" : ""));
            }
            m.reports.add(new Report(t.getInt("id"), reporter, reported, t.getLong("time"),
                    t.getString("reason"), msgs, t.getBoolean("closed")));
        }
        // Example: a saved nextId of 5 with a loaded report id 7 gives 8, so no loaded id is
        // reused.
        m.nextId = Math.max(tag.getInt("nextId"), m.reports.stream().mapToInt(Report::id).max().orElse(0) + 1);
        return m;
    }
}
