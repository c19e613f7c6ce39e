/*
 * Stores the link between player UUID, phone number and last known name as saved world data
 * attached to the overworld. Two maps are kept in step: byUuid holds the entries and is what gets
 * saved, and byNumber is a lookup index rebuilt from those entries on load. getOrAssign is the
 * only method shown that adds entries, drawing a random unused number. normalize turns user input
 * into the spaced form used as the byNumber key.
 */
package fr.syvalio.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/** Annuaire persistant uuid <-> numero. Source de verite du routage. */
public class PhoneDirectory extends SavedData {

    public static final String NAME = "syvalio_directory";
    /**
     * Matches the spaced form that randomNumber produces, for example "06 12 34 56", and only with
     * a 06 or 07 prefix.
     */
    public static final Pattern NUMBER_FORMAT = Pattern.compile("0[67] \\d{2} \\d{2} \\d{2}");

    public record Entry(UUID uuid, String number, String name) {
    }

    /**
     * Insertion order is kept, so entries() and save() list players in the order their numbers
     * were assigned.
     */
    private final Map<UUID, Entry> byUuid = new LinkedHashMap<>();
    private final Map<String, UUID> byNumber = new HashMap<>();

    public static final SavedData.Factory<PhoneDirectory> FACTORY =
            new SavedData.Factory<>(PhoneDirectory::new, PhoneDirectory::load, null);

    public static PhoneDirectory get(MinecraftServer server) {
        // Un seul repertoire global : on l'attache toujours a l'overworld.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Rend l'entree du joueur, en attribuant un numero s'il n'en a pas. */
    public Entry getOrAssign(UUID uuid, String name, RandomSource random) {
        Entry existing = byUuid.get(uuid);
        if (existing != null) {
            // A new non-null name replaces the record but keeps its number, so byNumber needs no
            // change; a null name leaves the stored name as it is.
            if (name != null && !name.equals(existing.name())) {
                existing = new Entry(uuid, existing.number(), name);
                byUuid.put(uuid, existing);
                setDirty();
            }
            return existing;
        }
        String number;
        // Draws again until the number is free. There are 2 × 100 × 100 × 100 = 2,000,000 possible
        // numbers.
        do {
            number = randomNumber(random);
        } while (byNumber.containsKey(number));

        // A player first seen without a name is stored as "?" until a later call supplies one.
        Entry entry = new Entry(uuid, number, name == null ? "?" : name);
        byUuid.put(uuid, entry);
        byNumber.put(number, uuid);
        setDirty();
        return entry;
    }

    /** Genere un numero 06/07 au format XX XX XX XX. */
    public static String randomNumber(RandomSource random) {
        int prefix = random.nextBoolean() ? 6 : 7;
        // Example: prefix 7 and draws 5, 42, 0 give "07 05 42 00".
        return String.format("0%d %02d %02d %02d", prefix, random.nextInt(100), random.nextInt(100), random.nextInt(100));
    }

    /** Normalise une saisie ("06123456" ou "06 12 34 56") au format canonique. */
    public static String normalize(String input) {
        if (input == null) {
            return "";
        }
        // Every non-digit is stripped: "06-12-34-56" becomes "06123456" and then "06 12 34 56".
        // The 06/07 prefix is not checked here, so such numbers simply find no entry.
        String digits = input.replaceAll("\\D", "");
        if (digits.length() != 8) {
            return "";
        }
        return digits.substring(0, 2) + " " + digits.substring(2, 4) + " "
                + digits.substring(4, 6) + " " + digits.substring(6, 8);
    }

    public Optional<Entry> byUuid(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }

    public Optional<Entry> byNumber(String number) {
        // Input that does not have eight digits normalizes to an empty string, which randomNumber
        // never produces.
        UUID uuid = byNumber.get(normalize(number));
        // Both maps are read, and the lookup gives an empty result when the index names a UUID
        // that has no entry.
        return uuid == null ? Optional.empty() : Optional.ofNullable(byUuid.get(uuid));
    }

    public Collection<Entry> entries() {
        // The view is read-only but live, so it reflects later assignments and renames.
        return Collections.unmodifiableCollection(byUuid.values());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry entry : byUuid.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("uuid", entry.uuid());
            entryTag.putString("number", entry.number());
            entryTag.putString("name", entry.name());
            list.add(entryTag);
        }
        tag.put("entries", list);
        return tag;
    }

    public static PhoneDirectory load(CompoundTag tag, HolderLookup.Provider registries) {
        PhoneDirectory directory = new PhoneDirectory();
        // Type 10 is the NBT compound tag, so only compound elements of the list are read.
        for (Tag element : tag.getList("entries", 10)) {
            CompoundTag entryTag = (CompoundTag) element;
            Entry entry = new Entry(
                    entryTag.getUUID("uuid"),
                    entryTag.getString("number"),
                    entryTag.getString("name")
            );
            directory.byUuid.put(entry.uuid(), entry);
            // The number index is rebuilt from the saved numbers as stored, without passing them
            // through normalize.
            directory.byNumber.put(entry.number(), entry.uuid());
        }
        return directory;
    }
}
