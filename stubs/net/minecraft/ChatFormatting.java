// Stand-in for Minecraft's ChatFormatting (the game is not rebuilt): the chat colours.
package net.minecraft;

public enum ChatFormatting {
    WHITE, GRAY, GOLD, GREEN, RED
}
