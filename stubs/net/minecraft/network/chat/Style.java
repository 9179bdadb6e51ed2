// Stand-in for Minecraft's Style (the game is not rebuilt): a colour and italics.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    public Style withItalic(Boolean italic) { return new Style(color, italic); }

    public Style withColor(ChatFormatting color) { return new Style(color, italic); }
}
