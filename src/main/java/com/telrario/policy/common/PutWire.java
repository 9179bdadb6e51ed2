package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The putting message: one versioned blob naming the box, the slot to put from, and how much.
 */
public final class PutWire {
    /** The registered payload channel id. */
    public static final String CHANNEL = "telrario:put";

    public static final int VERSION = 1;

    private PutWire() {
    }

    public record Request(int request, int box, int from, int count) {
    }

    /** Whether {@code slot} is one of the 36 inventory slots. */
    public static boolean validFrom(int slot) {
        return slot >= 0 && slot < 36;
    }

    public static byte[] encode(Request r) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeInt(r.request());
            out.writeByte(r.box());
            out.writeByte(r.from());
            out.writeShort(r.count());
        });
    }

    public static Request decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version != VERSION)
            throw new IOException("unknown put version " + version);

        int request = in.readInt();
        // readByte is signed, so box and from come back as -128 to 127; encode keeps only their
        // low 8 bits.
        int box = in.readByte();
        int from = in.readByte();
        int count = in.readShort();
        if (count < 1)
            throw new IOException("bad count " + count);
        // Extra bytes after the count make the whole message invalid instead of being ignored.
        if (in.available() > 0)
            throw new IOException("trailing bytes");

        // Counts above 99 are clamped rather than refused. After the check above, 1 to 32767 maps
        // to 1 to 99.
        return new Request(request, box, from, Math.min(count, TakeWire.MAX_COUNT));
    }
}
