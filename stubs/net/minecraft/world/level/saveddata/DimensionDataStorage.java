/*
 * Stand-in for Minecraft's DimensionDataStorage: the SavedData of one level, each kept in
 * <data folder>/<name>.dat. computeIfAbsent answers the loaded instance, else reads the file
 * with the factory's deserializer, else makes a new one; save writes the dirty ones.
 */
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && Files.exists(file(name))) {
            try {
                CompoundTag root = NbtIo.readCompressed(file(name), NbtAccounter.unlimitedHeap());
                data = factory.deserializer().apply(root.getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read data " + file(name), e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(file(name), registries));
    }
}
