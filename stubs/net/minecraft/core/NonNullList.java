// Stand-in for Minecraft's NonNullList (the game is not rebuilt): a fixed-size list that refuses null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) { this.items = items; }

    /** A list of {@code size} slots, each holding {@code fill}. */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Objects.requireNonNull(fill);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)));
    }

    @Override public E get(int index) { return items.get(index); }

    @Override public E set(int index, E value) { return items.set(index, Objects.requireNonNull(value)); }

    @Override public int size() { return items.size(); }
}
