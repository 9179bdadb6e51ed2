// Stand-in for Minecraft's Item (the game is not rebuilt): an id and a max stack size.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;
    private final int maxStackSize;

    public Item(String id) { this(id, 64); }

    public Item(String id, int maxStackSize) {
        this.id = Identifier.parse(id);
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /** Whether this item may be stored inside a container item (a shulker box). */
    public boolean canFitInsideContainerItems() { return true; }

    @Override public String toString() { return id.toString(); }
}
