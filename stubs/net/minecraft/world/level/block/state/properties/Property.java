// Stand-in for Minecraft's Property (the game is not rebuilt): a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String getName() { return name; }

    /** The name of one value, as written in a block state string. */
    public abstract String getName(T value);

    /** The value with this name, or empty. */
    public abstract Optional<T> getValue(String name);

    public abstract Collection<T> getPossibleValues();

    @Override public String toString() { return name; }
}
