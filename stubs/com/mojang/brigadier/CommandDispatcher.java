// Stand-in for Brigadier's CommandDispatcher: a command tree that parses a line, runs it, and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), source, new HashMap<>());
        return context.getCommand().run(context);
    }

    /** Walks the tree word by word, backtracking over children; the first error met is the one reported. */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return new CommandContext<>(source, args, node.getCommand());
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position "
                        + reader.getCursor() + ": " + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                Object value = child.parse(reader);
                if (value != null) {
                    Map<String, Object> next = new HashMap<>(args);
                    if (!child.isLiteral()) next.put(child.getName(), value);
                    // The first child whose subtree parses to the end wins at once, whereas
                    // Brigadier tries every relevant child and keeps the best parse.
                    return parse(child, reader, source, next);
                }
            } catch (CommandSyntaxException e) {
                // Only the first error is kept and thrown; Brigadier rethrows a lone error but
                // gives a general unknown-argument error when there are several.
                if (error == null) error = e;
            }
            reader.setCursor(start);
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command");
    }

    /** The completions for the last word of a partial line, from literals and the arguments' suggestion providers. */
    public List<String> getCompletionSuggestions(String input, S source) {
        List<String> out = new ArrayList<>();
        complete(root, new StringReader(input), source, new HashMap<>(), out);
        return out;
    }

    private void complete(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<String> out) {
        String remaining = reader.getRemaining();
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (remaining.indexOf(' ') < 0) {
                if (child.isLiteral() && child.getName().startsWith(remaining)) out.add(child.getName());
                // Only custom providers are asked here; Brigadier falls back to the argument
                // type's own suggestions when a node has none.
                if (child.getCustomSuggestions() != null) {
                    try {
                        out.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, args, null),
                                new SuggestionsBuilder(remaining)).join().getList());
                    } catch (CommandSyntaxException ignored) {
                    }
                }
                continue;
            }
            try {
                Object value = child.parse(reader);
                if (value != null && reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                    Map<String, Object> next = new HashMap<>(args);
                    if (!child.isLiteral()) next.put(child.getName(), value);
                    complete(child, reader, source, next, out);
                }
            } catch (CommandSyntaxException ignored) {
            }
            reader.setCursor(start);
        }
    }
}
