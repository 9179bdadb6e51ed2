// Stand-in for Minecraft's StreamMemberEncoder (the game is not rebuilt): an encoder that takes the value first.
package net.minecraft.network.codec;

public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buf);
}
