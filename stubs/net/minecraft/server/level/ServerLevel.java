/*
 * Stand-in for Minecraft's ServerLevel: a level of the server, with its saved data (the
 * overworld's under <world>/data, another dimension's under <world>/dimensions/<namespace>/<path>/data).
 */
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

/**
 * Offers no getServer, unlike Minecraft's ServerLevel, and takes two constructor arguments instead
 * of many.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path folder = dimension.equals(Level.OVERWORLD) ? server.getWorldPath()
                : server.getWorldPath().resolve("dimensions").resolve(dimension.location().getNamespace())
                        .resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
