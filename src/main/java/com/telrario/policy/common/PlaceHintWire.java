/*
 * Sends a block-state hint for one position as a version byte, three big-endian ints and a UTF
 * string. Decoding accepts it only if the version matches, the string is 1 to MAX_STATE characters
 * long and PlaceHint.parse accepts the string.
 */
package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Wire format of a block-state hint for a placed block. */
public final class PlaceHintWire {
    private PlaceHintWire() {}

    public static final String CHANNEL = "telrario:place_hint";
    public static final int VERSION = 1;
    public static final int MAX_STATE = 512;

    public record Hint(int x, int y, int z, String state) {}

    public static byte[] encode(Hint h) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeInt(h.x()); out.writeInt(h.y()); out.writeInt(h.z());
            out.writeUTF(h.state());
        });
    }

    /**
     * Unlike PasteWire, any version other than VERSION is refused, and a short input surfaces as
     * the EOFException itself.
     */
    public static Hint decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("unknown place hint version " + version);
        }
        int x = in.readInt(), y = in.readInt(), z = in.readInt();
        String state = in.readUTF();
        // length counts UTF-16 chars, not encoded bytes, so a 512-char state of multi-byte
        // characters still passes.
        if (state.isEmpty() || state.length() > MAX_STATE) {
            throw new IOException("bad state length " + state.length());
        }
        if (PlaceHint.parse(state) == null) {
            throw new IOException("malformed state");
        }
        return new Hint(x, y, z, state);
    }
}
