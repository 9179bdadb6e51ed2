// Stand-in for Minecraft's Player (the game is not rebuilt): a player's name, inventory and open menu.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    /** The open menu's title, null while only the inventory is open. */
    public Component menuTitle;

    protected Player(UUID uuid, String name) {
        super(uuid);
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    public abstract void closeContainer();
}
