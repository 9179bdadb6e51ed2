package com.telrario.policy.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The world ids that map mods ask the server for, and the answers to them.
 */
public final class MapModIds {
    public static final String XAERO_MINIMAP = "xaerominimap:main";
    public static final String XAERO_WORLDMAP = "xaeroworldmap:main";
    public static final String WORLD_INFO = "worldinfo:world_id";

    static final int MAGIC = 42;

    private MapModIds() {}

    /** A number for a world and dimension together; never 0. */
    public static int id(String worldId, String dimension) {
        int h = (worldId + "|" + dimension).hashCode();
        // hashCode can be 0, which is mapped to 1 so the id is never 0.
        return h == 0 ? 1 : h;
    }

    /** The Xaero answer: a zero byte followed by the id. */
    public static byte[] xaero(int id) {
        // The answer is 5 bytes: the zero byte, then the id as a big-endian int, which is
        // ByteBuffer's default order.
        return ByteBuffer.allocate(5).put((byte) 0).putInt(id).array();
    }

    /**
     * A world id question's shape: how many zero bytes the answer starts with,
     * and whether the magic byte follows them.
     */
    public record Question(int padding, boolean magic) {}

    /** The shape of a world id question, or null when the bytes are not one. */
    public static Question question(byte[] data) {
        if (data == null) {
            return null;
        }
        int padding = 0;
        // Counts the leading zero bytes.
        while (padding < data.length && data[padding] == 0) {
            padding++;
        }
        if (padding == data.length) {
            // An all-zero question is valid only when it is exactly two bytes long. It is answered
            // with one pad byte and no magic.
            return padding == 2 ? new Question(1, false) : null;
        }
        if ((data[padding] & 0xff) != MAGIC) {
            return null;
        }
        // One zero then magic is answered in the same shape; three zeros then magic are answered
        // with no padding.
        return switch (padding) {
            case 1 -> new Question(1, true);
            case 3 -> new Question(0, true);
            default -> null;
        };
    }

    /** The answer in the question's shape: padding, magic if asked, then the id as length-prefixed text. */
    public static byte[] answer(Question q, int id) {
        // Example: Question(1, true) and id 7 give {0, MAGIC, 1, '7'}. An int is at most 11
        // characters, as in -2147483648, so its length fits in one byte.
        byte[] text = Integer.toString(id).getBytes(StandardCharsets.UTF_8);
        int head = q.padding() + (q.magic() ? 1 : 0);
        byte[] out = new byte[head + 1 + text.length];
        if (q.magic()) {
            out[q.padding()] = MAGIC;
        }
        out[head] = (byte) text.length;
        System.arraycopy(text, 0, out, head + 1, text.length);
        return out;
    }
}
