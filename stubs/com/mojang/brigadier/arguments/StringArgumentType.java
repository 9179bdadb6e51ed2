// Replacement for Brigadier's StringArgumentType (Brigadier is not served): word, quotable string or rest of line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument in one of three shapes. */
public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** One word: letters, digits and {@code _ - . + :}. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** A "quoted string" or a single word. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    /** Everything left on the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value = kind == Kind.WORD ? reader.readUnquotedString()
                : kind == Kind.QUOTABLE ? reader.readString() : reader.getRemaining();
        if (kind == Kind.GREEDY) {
            reader.setCursor(reader.getString().length());
        }
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException(kind == Kind.WORD ? "Expected a word" : "Expected a string",
                    reader.getString(), start);
        }
        return value;
    }
}
