package com.telrario.policy.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Gives each world a lasting id and a name, kept in a file in the world folder.
 */
public final class WorldWire {
    public static final String CHANNEL = "telrario:world";

    public static final int VERSION = 1;
    public static final String FILE = "telrario-world.txt";

    /** Longest name kept. */
    static final int MAX_NAME = 64;

    private WorldWire() {
    }

    public record World(String id, String name) {
    }

    public static byte[] encode(World w) {
        return Bytes.write(out -> {
            out.writeByte(VERSION);
            out.writeUTF(w.id());
            // A null name is sent as empty. The id must not be null, because writeUTF throws on
            // null.
            out.writeUTF(w.name() == null ? "" : w.name());
        });
    }

    static World decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        // Newer versions are accepted and read as id then name.
        if (version < VERSION)
            throw new IOException("version " + version);
        return new World(in.readUTF(), in.readUTF());
    }

    /**
     * Reads the id from the first line and the name from the second; when no id is stored, a
     * random one is minted and written to the file.
     */
    public static World load(Path folder) throws IOException {
        Path file = folder.resolve(FILE);
        String id = null;
        String name = "";
        if (Files.isRegularFile(file)) {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // A blank first line counts as no id, so a new one is minted.
            if (!lines.isEmpty() && !lines.get(0).isBlank())
                id = lines.get(0).trim();
            if (lines.size() > 1)
                name = lines.get(1).trim();
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            Files.createDirectories(folder);
            // The name read above is written back under the new id, so it isn't lost.
            Files.writeString(file, id + "\n" + (name.isEmpty() ? "" : name + "\n"), StandardCharsets.UTF_8);
        }
        // The name is cut to 64 characters only in the returned value; the file is left as it is.
        if (name.length() > MAX_NAME)
            name = name.substring(0, MAX_NAME);
        return new World(id, name);
    }
}
