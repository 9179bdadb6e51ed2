// Replacement for Brigadier's ParseResults (Brigadier is not served): how far a command line was parsed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One parse step: the nodes read so far, their arguments and the command to run. Immutable. */
public class ParseResults<S> {
    final String input;
    final S source;
    final List<CommandNode<S>> nodes;
    final Map<String, Object> arguments;
    final Command<S> command;
    /** End of the last node read (0 before the first). */
    final int cursor;
    /** The node whose children come next (the redirect target, if any). */
    final CommandNode<S> next;
    /** The step before the last node was read, or null at the start. */
    final ParseResults<S> previous;
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    private final CommandContext<S> context;

    ParseResults(String input, S source, List<CommandNode<S>> nodes, Map<String, Object> arguments,
            Command<S> command, int cursor, CommandNode<S> next, ParseResults<S> previous,
            Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.input = input;
        this.source = source;
        this.nodes = nodes;
        this.arguments = arguments;
        this.command = command;
        this.cursor = cursor;
        this.next = next;
        this.previous = previous;
        this.exceptions = exceptions;
        this.context = new CommandContext<>(source, arguments);
    }

    /** The step after reading {@code node} (with {@code value}) up to {@code end}. */
    ParseResults<S> step(CommandNode<S> node, Object value, int end) {
        List<CommandNode<S>> newNodes = new ArrayList<>(nodes);
        newNodes.add(node);
        Map<String, Object> newArguments = new LinkedHashMap<>(arguments);
        if (node instanceof ArgumentCommandNode) {
            newArguments.put(node.getName(), value);
        }
        CommandNode<S> after = node.getRedirect() != null ? node.getRedirect() : node;
        return new ParseResults<>(input, source, newNodes, newArguments, node.getCommand(), end, after, this,
                Map.of());
    }

    /** This step, with the errors of the children that failed after it. */
    ParseResults<S> withExceptions(Map<CommandNode<S>, CommandSyntaxException> errors) {
        return new ParseResults<>(input, source, nodes, arguments, command, cursor, next, previous,
                Map.copyOf(errors));
    }

    /** The source and the arguments parsed so far. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** A reader over the line, its cursor where parsing stopped. */
    public StringReader getReader() {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }

    /** Why the children after the last node could not be read. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
