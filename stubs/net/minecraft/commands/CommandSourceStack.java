/*
 * Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console),
 * with which permission level (0 = everyone, 2 = operators, 4 = owner), on which server, and
 * where its feedback goes (the output hook: a player's chat, or the console).
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output;
    }

    /** A player running commands at the given permission level; feedback goes to the player's chat. */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player.server, player, permissionLevel, player.getGameProfile().getName(), player::sendSystemMessage);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Sends the feedback to this source; broadcast feedback is also written to the server log. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component c = message.get();
        output.accept(c);
        if (broadcastToOps) System.out.println("[" + textName + ": " + c.getString() + "]");
    }

    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
