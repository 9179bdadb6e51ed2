// Stand-in for Minecraft's Inventory (the game is not rebuilt): 41 slots; 0-8 the hotbar, 9-35 the rest, 36-39 armour, 40 the off-hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public final Player player;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }
}
