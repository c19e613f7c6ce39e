/*
 * Stand-in for Minecraft's EntityArgument: a player argument, given by name (or @s for the
 * source itself), resolved among the online players of the source's server when the command runs.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {

    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw reader.error("Expected a player name");
        return reader.getString().substring(start, reader.getCursor());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String wanted = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        // @p gives the source's own player in this stub, not the nearest player as in Minecraft;
        // other selectors such as @a parse but then find no player.
        if (wanted.equals("@s") || wanted.equals("@p")) return source.getPlayerOrException();
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            if (p.getGameProfile().getName().equalsIgnoreCase(wanted)) return p;
        }
        throw new CommandSyntaxException("No player was found");
    }
}
