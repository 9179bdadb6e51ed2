// Stand-in for Minecraft's RegistryFriendlyByteBuf (the game is not rebuilt): a growable byte buffer.
package net.minecraft.network;

import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer to write into. */
    public RegistryFriendlyByteBuf() { this(new byte[0]); }

    /** A buffer holding these bytes, to read from. */
    public RegistryFriendlyByteBuf(byte[] data) {
        bytes = data.clone();
        writerIndex = data.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public RegistryFriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("only " + readableBytes() + " bytes left");
        System.arraycopy(bytes, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public RegistryFriendlyByteBuf skipBytes(int length) {
        if (length > readableBytes()) throw new IndexOutOfBoundsException("only " + readableBytes() + " bytes left");
        readerIndex += length;
        return this;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] from) {
        if (writerIndex + from.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(16, 2 * (writerIndex + from.length)));
        System.arraycopy(from, 0, bytes, writerIndex, from.length);
        writerIndex += from.length;
        return this;
    }

    /** What was written and not yet read. */
    public byte[] toByteArray() { return Arrays.copyOfRange(bytes, readerIndex, writerIndex); }
}
