// Replacement for Brigadier's Command (Brigadier is not served): the action run when a command line is executed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Runs a parsed command; the returned int is what execute returns. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
