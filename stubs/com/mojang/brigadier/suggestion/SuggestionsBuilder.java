// Replacement for Brigadier's SuggestionsBuilder (Brigadier is not served): collects completions for one word.
package com.mojang.brigadier.suggestion;

import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the word of {@code input} that begins at {@code start}. */
public class SuggestionsBuilder {
    private static final Comparator<String> ORDER =
            Comparator.comparing((String s) -> s.toLowerCase(Locale.ROOT)).thenComparing(Comparator.naturalOrder());

    private final String input;
    private final int start;
    private final TreeSet<String> texts = new TreeSet<>(ORDER);

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    /** The typed part of the current word. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (text != null) {
            texts.add(text);
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(texts.stream().map(Suggestion::new).toList());
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
