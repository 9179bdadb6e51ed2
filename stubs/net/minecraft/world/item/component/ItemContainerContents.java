// Stand-in for Minecraft's ItemContainerContents (the game is not rebuilt): the stacks stored in a container item, by slot.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** Copies of the slots, without trailing empty ones. */
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /** Contents holding copies of the given slots. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int end = stacks.size();
        while (end > 0 && stacks.get(end - 1).isEmpty()) end--;
        List<ItemStack> copies = new ArrayList<>(end);
        for (int i = 0; i < end; i++) copies.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    /** Puts copies of the stored stacks into the first slots of the list. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < items.size() && i < list.size(); i++) list.set(i, items.get(i).copy());
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + 31 * ItemStack.hashItemAndComponents(s) + s.getCount();
        return h;
    }

    @Override public String toString() { return items.toString(); }
}
