/*
 * Stand-in for Minecraft's MinecraftServer, the one the host constructs: a world folder with an
 * overworld, the player list, the command dispatcher, a task queue that execute() fills and each
 * tick drains, a tick counter, and saving of the levels' data.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldPath;
    private final PlayerList playerList;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands = new Commands();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** A server over the given world folder; its overworld is made here. */
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getWorldPath() {
        return worldPath;
    }

    /** A place inside the world folder; ROOT is the folder itself. */
    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The op level of the profile (0 when not an op). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    /** Queues work for the server thread; the next tick runs it. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs every queued task, including tasks those tasks queue. */
    public void runAllTasks() {
        serverThread = Thread.currentThread();
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One server tick (the host posts the tick events around it): count, queued tasks, levels. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
    }

    /** Writes the dirty saved data of every level. */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
