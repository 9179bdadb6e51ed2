// Stand-in for Minecraft's BlockState (the game is not rebuilt): one block with property values, shared per state.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final List<Property<?>> properties;
    private final List<Comparable<?>> values;
    /** All states of the block, by their values; shared by those states. */
    private final Map<List<Comparable<?>>, BlockState> table;

    private BlockState(Block block, List<Property<?>> properties, List<Comparable<?>> values,
            Map<List<Comparable<?>>, BlockState> table) {
        this.block = block;
        this.properties = properties;
        this.values = values;
        this.table = table;
    }

    /** Every state of a block (for Block's constructor); the first one has each property's first value. */
    public static List<BlockState> createStates(Block block, List<Property<?>> properties) {
        List<Property<?>> props = List.copyOf(properties);
        List<List<Comparable<?>>> combos = List.of(List.of());
        for (Property<?> p : props) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> combo : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    List<Comparable<?>> c = new ArrayList<>(combo);
                    c.add(v);
                    next.add(List.copyOf(c));
                }
            combos = next;
        }
        Map<List<Comparable<?>>, BlockState> table = new LinkedHashMap<>();
        for (List<Comparable<?>> combo : combos) table.put(combo, new BlockState(block, props, combo, table));
        return List.copyOf(table.values());
    }

    public Block getBlock() { return block; }

    /**
     * Only Blocks.AIR counts as air in this stub, whereas Minecraft also counts cave air and void
     * air.
     */
    public boolean isAir() { return block == Blocks.AIR; }

    /** The block's properties, in its own order. */
    public Collection<Property<?>> getProperties() { return properties; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return (T) values.get(index(property));
    }

    /** The shared state with one value changed; throws for a property or value the block lacks. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = index(property);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        List<Comparable<?>> key = new ArrayList<>(values);
        key.set(i, value);
        return table.get(key);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    private int index(Property<?> property) {
        int i = properties.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot use property " + property + " as it does not exist in " + block);
        return i;
    }

    @Override public String toString() {
        if (properties.isEmpty()) return block.toString();
        StringJoiner out = new StringJoiner(",", block + "[", "]");
        // Properties appear in the block's own order here, whereas Minecraft lists them sorted by
        // name.
        for (Property<?> p : properties) out.add(p.getName() + "=" + name(p));
        return out.toString();
    }

    private <T extends Comparable<T>> String name(Property<T> p) { return p.getName(getValue(p)); }
}
