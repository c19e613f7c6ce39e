/*
 * Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs command lines.
 * A line is split at single spaces; at each node the usable children are tried (literals, then
 * arguments), backtracking when a branch does not lead to a node with a command. The command of
 * the last matched node runs with the parsed arguments.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> m = matchChildren(root, input, 0, source, new HashMap<>(), failure);
        if (m == null) {
            // Brigadier throws its "Unknown command" error when parsing reaches no command, not
            // this message.
            if (failure.error != null) throw failure.error;
            throw new CommandSyntaxException("Unknown or incomplete command", input, failure.furthest);
        }
        return m.node.getCommand().run(new CommandContext<>(source, input, m.args));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> args) {
    }

    private static final class Failure {
        int furthest;
        CommandSyntaxException error;

        void at(int pos, CommandSyntaxException e) {
            if (pos > furthest || (pos == furthest && error == null)) {
                furthest = pos;
                error = e;
            }
        }
    }

    /** The node has consumed input up to pos. */
    private Match<S> matchAfter(CommandNode<S> node, String input, int pos, S source, Map<String, Object> args, Failure f) {
        if (pos >= input.length()) {
            if (node.getCommand() != null) return new Match<>(node, args);
            f.at(pos, null);
            return null;
        }
        if (input.charAt(pos) != ' ') {
            f.at(pos, new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, pos));
            return null;
        }
        return matchChildren(node, input, pos + 1, source, args, f);
    }

    /**
     * Unlike Brigadier, where a literal that matches the next word excludes all sibling arguments
     * and the best of several parses is kept, this returns the first branch that ends in a command
     * and tries arguments after a literal dead end.
     */
    private Match<S> matchChildren(CommandNode<S> node, String input, int pos, S source, Map<String, Object> args, Failure f) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Match<S> m;
            if (child.isLiteral()) {
                String name = child.getName();
                int end = pos + name.length();
                if (!input.startsWith(name, pos) || (end < input.length() && input.charAt(end) != ' ')) continue;
                m = matchAfter(child, input, end, source, args, f);
            } else {
                StringReader reader = new StringReader(input);
                reader.setCursor(pos);
                Object value;
                try {
                    value = child.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    f.at(e.getCursor() < 0 ? pos : e.getCursor(), e);
                    continue;
                }
                Map<String, Object> more = new HashMap<>(args);
                more.put(child.getName(), value);
                m = matchAfter(child, input, reader.getCursor(), source, more, f);
            }
            if (m != null) return m;
        }
        if (f.furthest < pos) f.at(pos, null);
        return null;
    }
}
