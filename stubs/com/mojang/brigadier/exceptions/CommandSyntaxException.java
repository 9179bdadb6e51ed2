// Replacement for Brigadier's CommandSyntaxException (Brigadier is not served): a command that won't parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** A failure at {@code cursor} in {@code input}; getMessage() then shows where. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the line up to the failure when it is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        return rawMessage + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    /** The message without the position. */
    public String getRawMessage() {
        return rawMessage;
    }
}
