package com.telrario.policy.common;

import java.util.List;
import java.util.Locale;

/**
 * One mod's side of the policy: which features it has, which numeric caps it
 * honors, and the channel its policy goes on.
 */
public record ModRules(
    String modId,
    String name,
    List<Feature> features,
    List<Limit> limits
) {
    /** One thing the mod lets anyone do, found by {@code id}. */
    public record Feature(String id, String name, String summary) {
    }

    /** One number the mod reads, found by {@code id}. */
    public record Limit(String id, String name, String unit, int max, String summary) {
        /** The value held between 0 and {@code max}. */
        public int clamp(int value) {
            // Values below 0 become 0, which reads as no cap, and values above max become max. max
            // must not be below 0, or Math.clamp throws.
            return Math.clamp(value, 0, max);
        }
    }

    public ModRules {
        // List.copyOf makes both lists unmodifiable and rejects null elements.
        features = List.copyOf(features);
        limits = List.copyOf(limits);
    }

    public String channel() {
        // For example, "buildprint:policy".
        return modId + ":policy";
    }

    public Feature feature(String id) {
        // Only the asked id is normalized, so "Auto-Rotate" finds auto_rotate only because stored
        // ids are already lower case with underscores.
        String key = normalize(id);
        for (Feature f : features) {
            if (f.id.equals(key)) {
                return f;
            }
        }
        return null;
    }

    public Limit limit(String id) {
        String key = normalize(id);
        for (Limit l : limits) {
            if (l.id.equals(key)) {
                return l;
            }
        }
        return null;
    }

    /** Trimmed, lower case, hyphens as underscores; null becomes empty. */
    static String normalize(String id) {
        // Example: " Easy-Place " becomes "easy_place". Locale.ROOT keeps the lower-casing the
        // same on every server locale.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
