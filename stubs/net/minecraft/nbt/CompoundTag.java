// Stand-in for Minecraft's CompoundTag (the game is not rebuilt): an ordered map of names to NBT values, shown as SNBT.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/** Values are String, Byte, Short, Integer, Long, Float, Double, CompoundTag or a List of those. */
public final class CompoundTag {
    /**
     * This stub keeps insertion order, so keySet and toString follow put order, while the game's
     * compound is backed by a hash map with no set order.
     */
    private final Map<String, Object> entries = new LinkedHashMap<>();

    /** Puts a value; throws for a value that isn't one of the NBT kinds. */
    public void put(String key, Object value) { entries.put(key, check(value)); }

    public void putString(String key, String value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public boolean contains(String key) { return entries.containsKey(key); }

    /** The value, or null. */
    public Object get(String key) { return entries.get(key); }

    public Object remove(String key) { return entries.remove(key); }

    public Set<String> keySet() { return entries.keySet(); }

    /** A deep copy. */
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        entries.forEach((k, v) -> out.entries.put(k, copyOf(v)));
        return out;
    }

    private static Object copyOf(Object value) {
        if (value instanceof CompoundTag c) return c.copy();
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(copyOf(o));
            return out;
        }
        return value;
    }

    private static Object check(Object value) {
        if (value instanceof List<?> list) list.forEach(CompoundTag::check);
        else if (!(value instanceof String || value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double || value instanceof CompoundTag))
            throw new IllegalArgumentException("Not an NBT value: " + value);
        return value;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.entries.equals(entries); }

    @Override public int hashCode() { return entries.hashCode(); }

    @Override public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        entries.forEach((k, v) -> out.add((k.matches("[A-Za-z0-9._+-]+") ? k : quote(k)) + ":" + snbt(v)));
        return out.toString();
    }

    private static String snbt(Object v) {
        if (v instanceof String s) return quote(s);
        if (v instanceof Byte b) return b + "b";
        if (v instanceof Short s) return s + "s";
        if (v instanceof Long l) return l + "L";
        if (v instanceof Float f) return f + "f";
        if (v instanceof Double d) return d + "d";
        if (v instanceof List<?> list) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (Object o : list) out.add(snbt(o));
            return out.toString();
        }
        return String.valueOf(v);
    }

    /**
     * This stub always uses double quotes, while the game switches to single quotes for text that
     * holds a double quote and no single quote.
     */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
