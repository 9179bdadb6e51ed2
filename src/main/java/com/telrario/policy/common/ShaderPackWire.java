package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The shader-pack policy message.
 *
 * <p>The server sends the offer, naming whether a pack is suggested or required and where to
 * fetch it; the client answers with a status.</p>
 */
public final class ShaderPackWire {
    public static final int VERSION = 1;

    public enum Mode {
        NONE,
        SUGGESTED,
        REQUIRED
    }

    /** {@code url} is where the pack comes from, {@code sha256} is what it must be. */
    public record Offer(Mode mode, String url, String sha256, String name, String message,
            Map<String, String> pins,
            Set<String> allowed,
            Set<String> forbidden) {
        public static final Offer NONE = new Offer(Mode.NONE, "", "", "", "", Map.of(), Set.of(), Set.of());

        /**
         * The collections are copied into sorted ones, so encode writes entries in key order and
         * later changes to the caller's collections do not reach the offer. A null map or set
         * throws here.
         */
        public Offer {
            pins = new TreeMap<>(pins);
            allowed = new TreeSet<>(allowed);
            forbidden = new TreeSet<>(forbidden);
        }
    }

    /** What the client did with the offer. */
    public enum Status {
        HELLO(0),
        ACCEPTED(1),
        DECLINED(2),
        READY(3),
        FAILED_DOWNLOAD(4),
        BAD_HASH(5),
        NOT_A_PACK(6),
        OTHER_LOADER(7);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /** Whether this status means the pack did not get applied where it was required. */
        public boolean refusesRequired() {
            // HELLO, ACCEPTED and READY are the only statuses that do not count as refusing.
            return this == DECLINED || this == FAILED_DOWNLOAD || this == BAD_HASH || this == NOT_A_PACK
                    || this == OTHER_LOADER;
        }
    }

    /** The client's report and the pack hash it sent with it. */
    public record Answer(Status status, String sha256) {
    }

    private ShaderPackWire() {
    }

    public static byte[] encode(Offer offer) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            // The mode travels by ordinal, so reordering Mode changes what each byte means to the
            // other side.
            out.writeByte(offer.mode().ordinal());
            // For NONE the strings and pins are sent empty, but the allowed and forbidden sets are
            // still written in full.
            boolean none = offer.mode() == Mode.NONE;
            out.writeUTF(none ? "" : offer.url());
            out.writeUTF(none ? "" : offer.sha256());
            // The name and message are stripped and then cut to 64 and 256 characters; null
            // becomes empty.
            out.writeUTF(none ? "" : cut(offer.name(), 64));
            out.writeUTF(none ? "" : cut(offer.message(), 256));
            Map<String, String> pins = none ? Map.of() : offer.pins();
            out.writeShort(pins.size());
            for (var e : pins.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
            out.writeShort(offer.allowed().size());
            for (String s : offer.allowed())
                out.writeUTF(s);
            out.writeShort(offer.forbidden().size());
            for (String s : offer.forbidden())
                out.writeUTF(s);
        });
    }

    public static Answer decodeAnswer(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // Newer versions are accepted and read with this layout.
            if (version < VERSION)
                throw new IOException("unsupported pack answer version " + version);
            int code = in.readUnsignedByte();
            // The status is matched by its code, not by ordinal, so reordering Status keeps the
            // wire values stable.
            Status status = Arrays.stream(Status.values())
                    .filter(s -> s.code == code)
                    .findFirst()
                    .orElseThrow(() -> new IOException("unknown pack answer " + code));
            return new Answer(status, in.readUTF());
        } catch (EOFException e) {
            throw new IOException("truncated pack answer", e);
        }
    }

    private static String cut(String s, int max) {
        String t = s == null ? "" : s.strip();
        // For example, a name that is 70 characters after stripping keeps its first 64.
        return t.length() > max ? t.substring(0, max) : t;
    }
}
