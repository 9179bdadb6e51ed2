// Stand-in for Minecraft's ContainerInput (the game is not rebuilt): the kinds of click in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
