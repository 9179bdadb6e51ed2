// Replacement for Brigadier's RootCommandNode (Brigadier is not served): the nameless top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** Holds the registered commands as children; is never parsed itself. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(source -> true, null, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) {
        throw new UnsupportedOperationException("The root node is not parsed");
    }
}
