package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The bytes that carry invites and the player list, in plain Java so both
 * ends build the same bytes.
 */
public final class InviteWire {
    /** Sent by the client, received by the server: send this invite. */
    public static final String CHANNEL = "telrario:invite";
    /** Sent by the server, received by the client: who is on the server. */
    public static final String LIST_CHANNEL = "telrario:invite_list";
    /** Sent by the server, received by the client: an invite has arrived. */
    public static final String INVITED_CHANNEL = "telrario:invited";
    /**
     * Every message starts with this byte, and decoders read it in in().
     */
    static final int VERSION = 1;

    public static final int MAX_CODE = 32;
    public static final int MAX_TITLE = 128;
    /** Most players one list carries. */
    public static final int MAX_LIST = 200;

    /**
     * The {1,32} bound must stay equal to MAX_CODE.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9-]{1,32}");

    public record Invite(UUID to, String code, String title) {}

    public record Player(UUID id, String name) {}

    public record Invited(UUID from, String fromName, String code, String title) {}

    private InviteWire() {}

    /** A client's invite: who to, the code and its title. */
    public static byte[] encode(Invite invite) {
        // A bad code or a long title fails here with IllegalArgumentException, before any bytes
        // are written.
        check(invite.code(), invite.title());
        return Bytes.write(out -> {
            // The field order must match decodeInvite: version, receiver, code, title.
            out.writeByte(VERSION);
            uuid(out, invite.to());
            out.writeUTF(invite.code());
            out.writeUTF(invite.title());
        });
    }

    public static Invite decodeInvite(byte[] data) throws IOException {
        DataInputStream in = in(data);
        UUID to = uuid(in);
        String code = in.readUTF();
        String title = in.readUTF();
        // The bytes come from the other end, so they are checked again here. A failure throws
        // IOException, just as a short read does.
        if (!validCode(code) || title.length() > MAX_TITLE) {
            throw new IOException("bad code or title");
        }
        return new Invite(to, code, title);
    }

    /** The player list, cut to {@link #MAX_LIST} entries. */
    public static byte[] encodeList(List<Player> players) {
        // Players past 200 are left out, which keeps the count within what decodeList accepts.
        int n = Math.min(players.size(), MAX_LIST);
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                uuid(out, players.get(i).id());
                out.writeUTF(players.get(i).name());
            }
        });
    }

    public static List<Player> decodeList(byte[] data) throws IOException {
        DataInputStream in = in(data);
        int n = in.readUnsignedShort();
        // The count is rejected before the list is sized, so a large count can never allocate a
        // large ArrayList.
        if (n > MAX_LIST) {
            throw new IOException("too many players");
        }
        List<Player> players = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            players.add(new Player(uuid(in), in.readUTF()));
        }
        return players;
    }

    /** The server telling the invited player, who it came from and what it is. */
    public static byte[] encode(Invited invited) {
        check(invited.code(), invited.title());
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            uuid(out, invited.from());
            // fromName has no length check; writeUTF throws UTFDataFormatException past 65535
            // encoded bytes.
            out.writeUTF(invited.fromName());
            out.writeUTF(invited.code());
            out.writeUTF(invited.title());
        });
    }

    public static Invited decodeInvited(byte[] data) throws IOException {
        DataInputStream in = in(data);
        UUID from = uuid(in);
        String name = in.readUTF();
        String code = in.readUTF();
        String title = in.readUTF();
        if (!validCode(code) || title.length() > MAX_TITLE) {
            throw new IOException("bad code or title");
        }
        return new Invited(from, name, code, title);
    }

    /** A code is 1 to 32 letters, digits or hyphens. */
    public static boolean validCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }

    private static void check(String code, String title) {
        if (!validCode(code)) {
            throw new IllegalArgumentException("bad code");
        }
        if (title.length() > MAX_TITLE) {
            throw new IllegalArgumentException("title too long");
        }
    }

    /** Opens the data and reads past the version byte. */
    private static DataInputStream in(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Any version byte of at least VERSION is read with this layout.
        if (in.readUnsignedByte() < VERSION) {
            throw new IOException("unknown version");
        }
        return in;
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        // A UUID takes 16 bytes, most significant half first, big-endian as DataOutputStream
        // writes.
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
