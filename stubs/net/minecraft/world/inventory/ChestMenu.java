// Stand-in for Minecraft's ChestMenu (the game is not rebuilt): a chest's rows above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(container, i);
        for (int i = 9; i < 36; i++) addSlot(inventory, i);
        for (int i = 0; i < 9; i++) addSlot(inventory, i);
    }

    public Container getContainer() { return container; }

    public int getRowCount() { return rows; }

    /** Moves a stack from the chest into the inventory, or back, into the first empty slot. */
    @Override public ItemStack quickMoveStack(Player player, int slot) {
        ItemStack moving = slots.get(slot).getItem();
        boolean fromChest = slot < rows * 9;
        for (int i = fromChest ? rows * 9 : 0; i < (fromChest ? slots.size() : rows * 9); i++) {
            if (slots.get(i).getItem().isEmpty()) {
                slots.get(i).set(moving);
                slots.get(slot).set(ItemStack.EMPTY);
                return moving;
            }
        }
        return ItemStack.EMPTY;
    }
}
