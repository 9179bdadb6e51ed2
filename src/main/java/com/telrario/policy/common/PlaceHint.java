package com.telrario.policy.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Parses, formats and merges block-state hints. */
public final class PlaceHint {
    private PlaceHint() {}

    /** Block-state properties a hint may set. */
    static final Set<String> ALLOWED = Set.of("facing", "axis", "half", "face",
            "attachment", "orientation", "rotation", "hinge", "mode", "delay",
            "note", "shape", "open", "inverted");
    /**
     * Lowercase namespace and path joined by a single colon; only the path may contain '/'.
     */
    private static final Pattern ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern NAME =
            Pattern.compile("[a-z0-9_]+");

    public record State(String id, Map<String, String> properties) {}

    /** Parses {@code namespace:path[key=value,...]}, or {@code null} if malformed. */
    public static State parse(String s) {
        if (s == null) return null;
        int open = s.indexOf('[');
        // Without '[' the whole string is the id.
        String id = open < 0 ? s : s.substring(0, open);
        if (!ID.matcher(id).matches()) return null;
        // Insertion order is kept, so format writes the properties back in the order they were
        // parsed.
        Map<String, String> props = new LinkedHashMap<>();
        if (open >= 0) {
            if (!s.endsWith("]")) return null;
            String body = s.substring(open + 1, s.length() - 1);
            // "a:b[]" is accepted and yields no properties.
            if (!body.isEmpty()) {
                // The -1 limit keeps trailing empty parts, so "a:b[x=1,]" yields an empty pair and
                // is rejected rather than ignored.
                for (String pair : body.split(",", -1)) {
                    int eq = pair.indexOf('=');
                    // eq <= 0 covers both a missing '=' and an empty key.
                    if (eq <= 0) return null;
                    String k = pair.substring(0, eq), v = pair.substring(eq + 1);
                    // put returns the earlier value on a repeated key, so duplicates are rejected.
                    // A value holding a second '=' fails NAME.
                    if (!NAME.matcher(k).matches() || !NAME.matcher(v).matches() || props.put(k, v) != null) return null;
                }
            }
        }
        return new State(id, props);
    }

    /** Formats an id and properties back into {@code id[key=value,...]}. */
    public static String format(String id, Map<String, String> properties) {
        // No brackets when there are no properties. With {facing=north, half=top} the result is
        // "a:b[facing=north,half=top]".
        if (properties.isEmpty()) return id;
        return properties.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", id + "[", "]"));
    }

    /**
     * Returns {@code placed} overlaid with {@code hint}: only keys the placement
     * already produced are taken, and only those in {@link #ALLOWED}.
     * {@code type} is permitted only for slabs, and never as {@code double}.
     */
    public static Map<String, String> merge(
            Map<String, String> placed, Map<String, String> hint, boolean slab) {
        // Working on a copy leaves placed untouched and keeps its key order.
        Map<String, String> out = new LinkedHashMap<>(placed);
        for (Map.Entry<String, String> e : hint.entrySet()) {
            String key = e.getKey(), value = e.getValue();
            // A hint may only change properties the placed state already has. It never adds one.
            if (!placed.containsKey(key)) continue;
            boolean allowed = ALLOWED.contains(key)
                    || (slab && key.equals("type") && !value.equals("double"));
            if (allowed) out.put(key, value);
        }
        return out;
    }

}
