// Stand-in for Minecraft's StreamEncoder (the game is not rebuilt).
package net.minecraft.network.codec;

public interface StreamEncoder<B, V> {
    void encode(B buf, V value);
}
