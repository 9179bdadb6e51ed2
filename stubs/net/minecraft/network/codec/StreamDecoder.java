// Stand-in for Minecraft's StreamDecoder (the game is not rebuilt).
package net.minecraft.network.codec;

public interface StreamDecoder<B, V> {
    V decode(B buf);
}
