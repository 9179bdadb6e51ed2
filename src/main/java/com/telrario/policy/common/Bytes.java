package com.telrario.policy.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Builds one wire message: what the writer puts on a {@link DataOutputStream}, as bytes. */
public final class Bytes {

    /** Writes the fields of one message. */
    public interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private Bytes() {
    }

    /**
     * The bytes the writer wrote. Writing to memory fails only on a value the format can't hold,
     * such as a string past writeUTF's 65535 encoded bytes, and that is thrown unchecked.
     */
    public static byte[] write(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
