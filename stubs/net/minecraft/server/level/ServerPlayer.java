/*
 * Stand-in for Minecraft's ServerPlayer: a player on the server side, with its server, its
 * permission level from the server's op list, and whether it has left.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    /** This player as the source of a typed command, at its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this, getPermissionLevel());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
