package com.telrario.policy.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server-wide rules: what each mod may do and how much it may take. An
 * empty policy allows everything.
 *
 * <p>Not thread-safe.
 */
public final class Policy {
    /** Longest note a server may show players. */
    public static final int MESSAGE_MAX = 256;

    /** modId to the feature ids switched off. Absence means allowed. */
    private final Map<String, Set<String>> disabled = new HashMap<>();
    /** modId to (limit id to value). Absence means no cap. */
    private final Map<String, Map<String, Integer>> limits = new HashMap<>();
    /**
     * Empty means no note is set.
     */
    private String message = "";
    private boolean mapModIds = true;

    public boolean allows(ModRules mod, ModRules.Feature feature) {
        return !disabled.getOrDefault(mod.modId(), Set.of()).contains(feature.id());
    }

    public void setAllowed(ModRules mod, ModRules.Feature feature, boolean allowed) {
        if (allowed) {
            // Allowing may leave an empty set behind. allows and restricts both treat that like no
            // entry.
            Set<String> off = disabled.get(mod.modId());
            if (off != null) {
                off.remove(feature.id());
            }
        } else {
            disabled.computeIfAbsent(mod.modId(), k -> new HashSet<>()).add(feature.id());
        }
    }

    /** The features turned off for a mod, in the order it declares them. */
    public List<ModRules.Feature> disabled(ModRules mod) {
        return mod.features().stream().filter(f -> !allows(mod, f)).toList();
    }

    /** The cap on a limit, or 0 when nothing is set. */
    public int limit(ModRules mod, ModRules.Limit limit) {
        // Zero doubles as "no cap", which is why setLimit never stores a zero.
        return limits.getOrDefault(mod.modId(), Map.of()).getOrDefault(limit.id(), 0);
    }

    /** Stores a cap, clamped to the limit's range; a cap that clamps to zero is removed. */
    public void setLimit(ModRules mod, ModRules.Limit limit, int value) {
        int v = limit.clamp(value);
        if (v == 0) {
            // Removing may leave an empty map for the mod. restricts still reads that as
            // unrestricted.
            Map<String, Integer> caps = limits.get(mod.modId());
            if (caps != null) {
                caps.remove(limit.id());
            }
        } else {
            limits.computeIfAbsent(mod.modId(), k -> new HashMap<>()).put(limit.id(), v);
        }
    }

    /** The note a server shows to everyone, empty when nothing is set. */
    public String message() {
        return message;
    }

    /** Stores a note, trimmed and cut to {@link #MESSAGE_MAX} characters. */
    public void setMessage(String value) {
        // Null counts as no note. Stripping happens before the cut, so surrounding whitespace does
        // not use up the MESSAGE_MAX characters.
        String m = value == null ? "" : value.strip();
        message = m.length() > MESSAGE_MAX ? m.substring(0, MESSAGE_MAX) : m;
    }

    /** Whether map mods are told the world id. */
    public boolean mapModIds() {
        return mapModIds;
    }

    public void setMapModIds(boolean on) {
        mapModIds = on;
    }

    /** A deep copy. */
    public Policy copy() {
        Policy p = new Policy();
        // Inner sets and maps are copied so later edits to either policy do not reach the other.
        // Strings are immutable and shared.
        disabled.forEach((mod, off) -> p.disabled.put(mod, new HashSet<>(off)));
        limits.forEach((mod, caps) -> p.limits.put(mod, new HashMap<>(caps)));
        p.message = message;
        p.mapModIds = mapModIds;
        return p;
    }

    /** Whether anything for this mod is turned off or capped. */
    public boolean restricts(ModRules mod) {
        return !disabled.getOrDefault(mod.modId(), Set.of()).isEmpty()
                || !limits.getOrDefault(mod.modId(), Map.of()).isEmpty();
    }

    /** Whether the policy restricts anything for any catalogued mod. */
    public boolean restrictsAnything() {
        // Only mods in Catalog.ALL are checked; entries kept for any other mod id are ignored
        // here.
        return Catalog.ALL.stream().anyMatch(this::restricts);
    }
}
