// Replacement for Brigadier's ArgumentType (Brigadier is not served): how one argument is read from a line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a value at the reader's cursor, leaving the cursor after it. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
