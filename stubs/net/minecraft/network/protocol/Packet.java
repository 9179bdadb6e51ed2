// Stand-in for Minecraft's Packet (the game is not rebuilt): one of the game's own packets.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
