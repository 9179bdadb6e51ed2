// Stand-in for Minecraft's TicketType (the game is not rebuilt): why a chunk is kept loaded.
package net.minecraft.server.level;

public record TicketType(String name) {
    public static final TicketType PLAYER_LOADING = new TicketType("player_loading");
}
