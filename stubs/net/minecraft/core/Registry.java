// Stand-in for Minecraft's Registry (the game is not rebuilt): ids to values and back; unknown ids give air.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    /** The value for an id, or the default (air) for an unknown id. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    /** The id of a value, or the default's id for one not registered. */
    Identifier getKey(T value);
}
