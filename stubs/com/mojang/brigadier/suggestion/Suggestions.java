// Replacement for Brigadier's Suggestions (Brigadier is not served): a sorted list of completions.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions, sorted and without duplicates. */
public class Suggestions {
    private final List<Suggestion> list;

    Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }
}
