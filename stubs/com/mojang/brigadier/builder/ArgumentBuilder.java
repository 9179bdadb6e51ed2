// Replacement for Brigadier's ArgumentBuilder (Brigadier is not served): fluent setup of a command node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Collects children, requirement, command and redirect, then builds the node. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    Predicate<S> requirement = source -> true;
    Command<S> command;
    CommandNode<S> redirect;

    public T then(ArgumentBuilder<S, ?> argument) {
        if (redirect != null) {
            throw new IllegalStateException("Cannot add children to a redirected node");
        }
        children.add(argument);
        return self();
    }

    /** Only sources passing this may see the node. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    /** After this node, parsing goes on with the children of {@code target}. */
    public T redirect(CommandNode<S> target) {
        if (!children.isEmpty()) {
            throw new IllegalStateException("Cannot redirect a node with children");
        }
        this.redirect = target;
        return self();
    }

    public abstract CommandNode<S> build();

    /** Builds the children into {@code node}. */
    <N extends CommandNode<S>> N withChildren(N node) {
        for (ArgumentBuilder<S, ?> child : children) {
            node.addChild(child.build());
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
