package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The taking message: one versioned blob naming the box slot, the item and how many, and the
 * server's reply.
 */
public final class TakeWire {
    /** The registered payload channel id. */
    public static final String CHANNEL = "telrario:take";
    /** Server to client: what each take did, and where it went. */
    public static final String STATUS_CHANNEL = "telrario:take_status";

    public static final int VERSION = 1;
    /** The off-hand slot id. */
    public static final int OFFHAND = 40;
    /** Upper bound on a requested count. */
    public static final int MAX_COUNT = 99;
    /** Longest accepted item id. */
    public static final int MAX_ITEM_ID = 256;

    private TakeWire() {
    }

    /** What a take did. */
    public enum Result {
        TAKEN,
        OFF,
        NOT_A_BOX,
        NOT_INSIDE, // the item is not in the box
        NO_ROOM, // inventory and hotbar are full
        BUSY,
        BAD;

        /**
         * Codes are ordinals (encode writes ordinal()), so adding or reordering values changes
         * what the other side decodes.
         */
        static Result of(int code) throws IOException {
            Result[] all = values();
            if (code < 0 || code >= all.length)
                throw new IOException("unknown result " + code);
            return all[code];
        }
    }

    public record Request(int request, int slot, String item, int count) {
    }

    public record Reply(int request, Result result, int slot, int count) {
        public static Reply refused(int request, Result result) {
            return new Reply(request, result, -1, 0);
        }
    }

    /** Inventory slots 0 to 35, or the off-hand. */
    public static boolean validSlot(int slot) {
        // Slots 36 to 39 and anything else are rejected. Only 40, the off-hand, is accepted above
        // 35.
        return (slot >= 0 && slot < 36) || slot == OFFHAND;
    }

    public static byte[] encode(Request r) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeInt(r.request());
            out.writeByte(r.slot());
            out.writeUTF(r.item());
            out.writeShort(r.count());
        });
    }

    public static Request decodeRequest(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version != VERSION)
            throw new IOException("unknown take version " + version);

        int request = in.readInt();
        // The slot is a signed byte, so it arrives as -128 to 127. An off-hand 40 and a refused -1
        // both round-trip.
        int slot = in.readByte();
        String item = in.readUTF();
        int count = in.readShort();

        // Bounded before it is ever compared or turned into a stack.
        if (item.isEmpty() || item.length() > MAX_ITEM_ID)
            throw new IOException("bad item id");
        if (count < 1)
            throw new IOException("bad count " + count);

        // Counts above MAX_COUNT are clamped rather than refused; for example, 500 becomes 99.
        return new Request(request, slot, item, Math.min(count, MAX_COUNT));
    }

    public static byte[] encode(Reply r) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeInt(r.request());
            out.writeByte(r.result().ordinal());
            // Written as one byte, so a refused reply's -1 is sent as 0xFF and read back as -1 by
            // readByte.
            out.writeByte(r.slot());
            out.writeShort(r.count());
        });
    }

    public static Reply decodeReply(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version != VERSION)
            throw new IOException("unknown take version " + version);

        int request = in.readInt();
        Result result = Result.of(in.readUnsignedByte());
        int slot = in.readByte();
        // Unlike the request, the reply count is taken as is, including zero or negative values.
        int count = in.readShort();
        return new Reply(request, result, slot, count);
    }
}
