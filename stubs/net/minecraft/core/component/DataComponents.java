// Stand-in for Minecraft's DataComponents (the game is not rebuilt): the item data the mod reads and writes.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            new DataComponentType<>("minecraft:enchantment_glint_override");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("minecraft:container");

    private DataComponents() {}
}
