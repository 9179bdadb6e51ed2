/*
 * Turns paste-job messages into bytes and back. One set of messages drives a job from client to
 * server, and another carries status replies. Each message opens with an unsigned type byte that
 * picks the record, then its fields in a fixed order, so each encode branch and the matching
 * decode case must list the fields identically. Client decoding bounds every declared count and
 * index before it allocates or builds a record. A message that ends early is reported as an
 * IOException wrapping the EOFException.
 */
package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wire format for paste jobs. Every message carries its job id.
 *
 * <p>All multi-byte values are big-endian. A block entity part is rejected if
 * it reaches past the total length it was given.
 */
public final class PasteWire {
    /**
     * Only static members; no instances are made.
     */
    private PasteWire() {}

    public static final String CHANNEL = "buildprint:paste";
    public static final String STATUS_CHANNEL = "buildprint:paste_status";

    /**
     * Written only after the BEGIN tag; no other message carries a version byte.
     */
    public static final int VERSION = 1;
    public static final int MAX_MESSAGE_BYTES = 30_000;
    /** Most palette entries, and most cells, one message may declare. */
    public static final int MAX_PALETTE = 4096;

    /**
     * Bits OR-ed into Begin.flags and sent as one byte, e.g. flags 3 asks for both air placement
     * and replacing.
     */
    public static final int FLAG_PLACE_AIR = 1;
    public static final int FLAG_REPLACE = 2;

    /**
     * Client type tags, sent as the first byte of every client message.
     */
    private static final int BEGIN = 1;
    private static final int BLOCKS = 2;
    private static final int BLOCK_ENTITY = 3;
    private static final int END = 4;
    private static final int UNDO = 5;
    private static final int CANCEL = 6;

    /**
     * Status tags reuse the numbers 1 to 4 of the client tags, so a payload can only be read by
     * the decoder for its direction: decodeClient would take a PROGRESS byte as BEGIN.
     */
    private static final int PROGRESS = 1;
    private static final int DONE = 2;
    private static final int ERROR = 3;
    private static final int UNDONE = 4;

    /**
     * Sealed, so the switch in encode(ClientMessage) covers every client message without a
     * default.
     */
    public sealed interface ClientMessage {}

    /** Starts a job in {@code dimension}. */
    public record Begin(int job, String dimension, int flags, int totalBlocks) implements ClientMessage {
        /**
         * Tests only the FLAG_PLACE_AIR bit; other bits in flags are ignored here.
         */
        public boolean placeAir() {
            return (flags & FLAG_PLACE_AIR) != 0;
        }

        /**
         * Tests only the FLAG_REPLACE bit, so flags 2 or 3 both report true.
         */
        public boolean replace() {
            return (flags & FLAG_REPLACE) != 0;
        }
    }

    /**
     * One batch of block cells. {@code local[i]} is a cell index below 4096
     * relative to {@code base}; {@code state[i]} indexes {@code palette}.
     */
    public record Blocks(int job, int baseX, int baseY, int baseZ,
                         List<String> palette, short[] local, short[] state) implements ClientMessage {
    }

    /** One piece of the block entity data for the block at (x,y,z). */
    public record BlockEntity(int job, int x, int y, int z, int totalLength, int offset, byte[] part)
            implements ClientMessage {
    }

    public record End(int job) implements ClientMessage {}

    /** Asks the server to undo a job. */
    public record Undo(int job) implements ClientMessage {}

    public record Cancel(int job) implements ClientMessage {}

    /**
     * Sealed set of server replies, matched without a default by encode(Status).
     */
    public sealed interface Status {}

    public record Progress(int job, int written, int total) implements Status {}

    /**
     * note goes out through writeUTF, so its modified UTF-8 form must fit in 65535 bytes or
     * writeUTF throws UTFDataFormatException.
     */
    public record Done(int job, int changed, int skipped, String note) implements Status {}

    public record Error(int job, String message) implements Status {}

    public record Undone(int job, int restored) implements Status {}

    /**
     * Writes the type byte, then the fields in the exact order the matching decodeClient case
     * reads them back.
     */
    public static byte[] encode(ClientMessage message) {
        return Bytes.write(out -> {
            switch (message) {
                case Begin b -> {
                    out.writeByte(BEGIN);
                    out.writeByte(VERSION);
                    out.writeInt(b.job());
                    out.writeUTF(b.dimension());
                    out.writeByte(b.flags());
                    out.writeInt(b.totalBlocks());
                }
                case Blocks b -> {
                    out.writeByte(BLOCKS);
                    out.writeInt(b.job());
                    out.writeInt(b.baseX());
                    out.writeInt(b.baseY());
                    out.writeInt(b.baseZ());
                    // Counts go out as 16-bit shorts; the decoder reads them unsigned and caps
                    // each at MAX_PALETTE.
                    out.writeShort(b.palette().size());
                    for (String s : b.palette()) {
                        out.writeUTF(s);
                    }
                    // Each cell's local and state are written interleaved, so state must be at
                    // least as long as local or the loop throws ArrayIndexOutOfBoundsException.
                    out.writeShort(b.local().length);
                    for (int i = 0; i < b.local().length; i++) {
                        out.writeShort(b.local()[i]);
                        out.writeShort(b.state()[i]);
                    }
                }
                case BlockEntity e -> {
                    out.writeByte(BLOCK_ENTITY);
                    out.writeInt(e.job());
                    out.writeInt(e.x());
                    out.writeInt(e.y());
                    out.writeInt(e.z());
                    out.writeInt(e.totalLength());
                    out.writeInt(e.offset());
                    // The part length is a 16-bit short, so one part carries at most 65535 bytes;
                    // totalLength and offset tell the receiver where it fits.
                    out.writeShort(e.part().length);
                    out.write(e.part());
                }
                case End e -> {
                    out.writeByte(END);
                    out.writeInt(e.job());
                }
                case Undo u -> {
                    out.writeByte(UNDO);
                    out.writeInt(u.job());
                }
                case Cancel c -> {
                    out.writeByte(CANCEL);
                    out.writeInt(c.job());
                }
            }
        });
    }

    /**
     * Parses one client message from the start of the array; bytes after the last field are not
     * read.
     */
    public static ClientMessage decodeClient(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int type = in.readUnsignedByte();
            return switch (type) {
                case BEGIN -> {
                    int version = in.readUnsignedByte();
                    if (version < VERSION) {
                        throw new IOException("unsupported paste version " + version);
                    }
                    // Java evaluates the arguments left to right, which matches the order job,
                    // dimension, flags, totalBlocks that encode wrote.
                    yield new Begin(in.readInt(), in.readUTF(), in.readUnsignedByte(), in.readInt());
                }
                case BLOCKS -> {
                    int job = in.readInt();
                    int bx = in.readInt();
                    int by = in.readInt();
                    int bz = in.readInt();
                    int paletteSize = in.readUnsignedShort();
                    // Checked before the list is sized, so a declared count up to 65535 cannot
                    // force a large allocation.
                    if (paletteSize > MAX_PALETTE) {
                        throw new IOException("palette too large: " + paletteSize);
                    }
                    List<String> palette = new ArrayList<>(paletteSize);
                    for (int i = 0; i < paletteSize; i++) {
                        palette.add(in.readUTF());
                    }
                    int count = in.readUnsignedShort();
                    if (count > MAX_PALETTE) {
                        throw new IOException("too many cells: " + count);
                    }
                    short[] local = new short[count];
                    short[] state = new short[count];
                    for (int i = 0; i < count; i++) {
                        local[i] = in.readShort();
                        state[i] = in.readShort();
                        // Masking with 0xFFFF reads each short as unsigned, so a cell index must
                        // be 0 to 4095 and a state index below paletteSize; a state of -1 becomes
                        // 65535 and fails, and an empty palette rejects every cell.
                        if ((local[i] & 0xFFFF) > 0xFFF || (state[i] & 0xFFFF) >= paletteSize) {
                            throw new IOException("cell out of range");
                        }
                    }
                    yield new Blocks(job, bx, by, bz, palette, local, state);
                }
                case BLOCK_ENTITY -> {
                    int job = in.readInt();
                    int x = in.readInt();
                    int y = in.readInt();
                    int z = in.readInt();
                    int total = in.readInt();
                    int offset = in.readInt();
                    // readFully throws EOFException when fewer bytes remain than the declared
                    // length, which the catch below reports as truncated.
                    byte[] part = new byte[in.readUnsignedShort()];
                    in.readFully(part);
                    // The sum is taken in long so that an offset near Integer.MAX_VALUE cannot
                    // wrap negative and pass; e.g. total 100, offset 90 and a 20-byte part give
                    // 110 and are rejected.
                    if (total < 0 || offset < 0 || (long) offset + part.length > total) {
                        throw new IOException("block entity part out of range");
                    }
                    yield new BlockEntity(job, x, y, z, total, offset, part);
                }
                case END -> new End(in.readInt());
                case UNDO -> new Undo(in.readInt());
                case CANCEL -> new Cancel(in.readInt());
                default -> throw new IOException("unknown paste message " + type);
            };
        } catch (EOFException e) {
            throw new IOException("truncated paste message", e);
        }
    }

    /**
     * Writes the type byte, job, then the case's fields in the order decodeStatus reads them.
     */
    public static byte[] encode(Status status) {
        return Bytes.write(out -> {
            switch (status) {
                case Progress p -> {
                    out.writeByte(PROGRESS);
                    out.writeInt(p.job());
                    out.writeInt(p.written());
                    out.writeInt(p.total());
                }
                case Done d -> {
                    out.writeByte(DONE);
                    out.writeInt(d.job());
                    out.writeInt(d.changed());
                    out.writeInt(d.skipped());
                    out.writeUTF(d.note());
                }
                case Error e -> {
                    out.writeByte(ERROR);
                    out.writeInt(e.job());
                    out.writeUTF(e.message());
                }
                case Undone u -> {
                    out.writeByte(UNDONE);
                    out.writeInt(u.job());
                    out.writeInt(u.restored());
                }
            }
        });
    }

    public static Status decodeStatus(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int type = in.readUnsignedByte();
            return switch (type) {
                // Arguments evaluate left to right, so the fields are read in the order the
                // encoder wrote them.
                case PROGRESS -> new Progress(in.readInt(), in.readInt(), in.readInt());
                case DONE -> new Done(in.readInt(), in.readInt(), in.readInt(), in.readUTF());
                case ERROR -> new Error(in.readInt(), in.readUTF());
                case UNDONE -> new Undone(in.readInt(), in.readInt());
                default -> throw new IOException("unknown paste status " + type);
            };
        } catch (EOFException e) {
            throw new IOException("truncated paste status", e);
        }
    }
}
