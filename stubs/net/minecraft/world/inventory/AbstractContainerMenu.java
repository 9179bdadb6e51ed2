// Stand-in for Minecraft's AbstractContainerMenu (the game is not rebuilt): slots over containers, and clicks that move items.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** One slot of the menu: a slot of some container. */
    public record Slot(Container container, int index) {
        public ItemStack getItem() { return container.getItem(index); }

        public void set(ItemStack stack) { container.setItem(index, stack); }
    }

    public final int containerId;
    private final MenuType<?> menuType;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** How many times the client has been sent the menu's contents. */
    private int syncs;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected void addSlot(Container container, int index) { slots.add(new Slot(container, index)); }

    public ItemStack getCarried() { return carried; }

    public int syncs() { return syncs; }

    /** A click as the game handles it: pick up or put down, shift-move, or throw. */
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (slot < 0 || slot >= slots.size()) return;
        Slot s = slots.get(slot);
        switch (input) {
            case PICKUP -> {
                ItemStack was = s.getItem();
                s.set(carried);
                carried = was;
            }
            case QUICK_MOVE -> quickMoveStack(player, slot);
            case THROW -> {
                ItemStack was = s.getItem();
                if (!was.isEmpty()) was.shrink(button == 1 ? was.getCount() : 1);
                if (was.isEmpty()) s.set(ItemStack.EMPTY);
            }
            default -> { }
        }
        broadcastChanges();
    }

    public abstract ItemStack quickMoveStack(Player player, int slot);

    /** Sends the whole menu to the client. */
    public void sendAllDataToRemote() { syncs++; }

    /** Sends the client what changed. */
    public void broadcastChanges() { syncs++; }
}
