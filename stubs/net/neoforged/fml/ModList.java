/*
 * Stand-in for FML's ModList: the loaded mods. The host builds it from its containers (the mod
 * itself and one per optional mod whose stand-in is present) and calls set(); get() is null before.
 */
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {

    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public ModList(List<ModContainer> containers) {
        for (ModContainer c : containers) mods.put(c.getModId(), c);
    }

    public static ModList get() {
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
