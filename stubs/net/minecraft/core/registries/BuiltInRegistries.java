// Stand-in for Minecraft's BuiltInRegistries (the game is not rebuilt): the item and block registries, air by default.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new FieldRegistry<>(Items.class, Item.class);
    public static final Registry<Block> BLOCK = new FieldRegistry<>(Blocks.class, Block.class);

    private BuiltInRegistries() {}

    /** The public static fields of a holder class (Items, Blocks), each keyed by its toString id. */
    private static final class FieldRegistry<T> implements Registry<T> {
        private final Map<Identifier, T> byId = new LinkedHashMap<>();
        private final Map<T, Identifier> byValue = new HashMap<>();
        private final Identifier defaultId = Identifier.parse("minecraft:air");

        /**
         * Entries come only from the holder's public static fields, read once here, while the
         * game's registries are filled by registration.
         */
        FieldRegistry(Class<?> holder, Class<T> type) {
            for (Field f : holder.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                Object value;
                try {
                    value = f.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (!type.isInstance(value)) continue;
                Identifier id = Identifier.parse(value.toString());
                byId.put(id, type.cast(value));
                byValue.put(type.cast(value), id);
            }
        }

        @Override public T getValue(Identifier id) {
            T value = id == null ? null : byId.get(id);
            return value != null ? value : byId.get(defaultId);
        }

        @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }

        @Override public Identifier getKey(T value) { return byValue.getOrDefault(value, defaultId); }
    }
}
