// Stand-in for Minecraft's enum/boolean properties (the game is not rebuilt): a property over a listed set of values, the first being the default.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class EnumProperty<T extends Comparable<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, List<T> values) {
        super(name);
        this.values = values;
    }

    /** Values are named by their toString (booleans, lower-case directions, plain words). */
    @SafeVarargs
    public static <T extends Comparable<T>> EnumProperty<T> create(String name, T... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override public String getName(T value) { return String.valueOf(value); }

    @Override public Optional<T> getValue(String name) {
        for (T v : values) if (getName(v).equals(name)) return Optional.of(v);
        return Optional.empty();
    }

    @Override public Collection<T> getPossibleValues() { return values; }
}
