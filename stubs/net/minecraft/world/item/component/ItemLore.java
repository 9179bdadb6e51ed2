// Stand-in for Minecraft's ItemLore (the game is not rebuilt): the lore lines under an item's name.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
