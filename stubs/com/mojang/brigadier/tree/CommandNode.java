// Replacement for Brigadier's CommandNode (Brigadier is not served): one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node: its children, who may use it, what it runs and where it redirects. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;

    protected CommandNode(Predicate<S> requirement, Command<S> command, CommandNode<S> redirect) {
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
    }

    public abstract String getName();

    /** Reads this node's word from the reader; returns the parsed value. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** Adds a child; one with the same name is replaced. */
    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }
}
