// Replacement for Brigadier's Suggestion (Brigadier is not served): one completion text.
package com.mojang.brigadier.suggestion;

/** A completion that replaces the word being typed. */
public class Suggestion {
    private final String text;

    Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
