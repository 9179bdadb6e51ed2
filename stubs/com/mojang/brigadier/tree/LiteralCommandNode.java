// Replacement for Brigadier's LiteralCommandNode (Brigadier is not served): a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

/** Matches its literal as a whole word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command,
            CommandNode<S> redirect) {
        super(requirement, command, redirect);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /**
     * Returns the matched literal; Brigadier's parse returns nothing and records the node in a
     * given context builder.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + literal.length();
        String line = reader.getString();
        if (!line.startsWith(literal, start) || end < line.length() && line.charAt(end) != ' ') {
            throw new CommandSyntaxException("Expected literal " + literal, line, start);
        }
        reader.setCursor(end);
        return literal;
    }
}
