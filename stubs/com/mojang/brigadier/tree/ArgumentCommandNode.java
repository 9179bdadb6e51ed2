// Replacement for Brigadier's ArgumentCommandNode (Brigadier is not served): a node parsing a typed value.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

/** Parses a named argument with its type; may carry its own suggestions. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestionProvider;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Predicate<S> requirement, Command<S> command,
            CommandNode<S> redirect, SuggestionProvider<S> suggestionProvider) {
        super(requirement, command, redirect);
        this.name = name;
        this.type = type;
        this.suggestionProvider = suggestionProvider;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The provider given with suggests(), or null. */
    public SuggestionProvider<S> getSuggestionProvider() {
        return suggestionProvider;
    }

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        return type.parse(reader);
    }
}
