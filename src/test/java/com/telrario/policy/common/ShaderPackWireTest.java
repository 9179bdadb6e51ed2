/*
 * Checks ShaderPackWire both ways by reading raw DataInputStream fields. Encoding an Offer must
 * produce a fixed field order, clip the pack name and sort the properties; a NONE offer must blank
 * its strings and properties. Decoding an Answer must pick the status from its code byte and throw
 * IOException on an unknown code, a wrong leading byte or truncated data.
 */
package com.telrario.policy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ShaderPackWireTest {
    @Test void anOfferIsWrittenInItsLayoutAndNoneSendsNoPack() throws IOException {
        ShaderPackWire.Offer offer = new ShaderPackWire.Offer(ShaderPackWire.Mode.REQUIRED, "https://packs.example/p.zip",
                "ab12", "  " + "n".repeat(70) + " ", "Use it", Map.of("b", "2", "a", "1"), Set.of("x"), Set.of());
        // The leading byte reads 1 and the mode REQUIRED is written as 2, followed by the URL and
        // hash as given.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ShaderPackWire.encode(offer)));
        assertEquals(1, in.readUnsignedByte());
        assertEquals(2, in.readUnsignedByte());
        assertEquals("https://packs.example/p.zip", in.readUTF());
        assertEquals("ab12", in.readUTF());
        // The name "  " + 70 n's + " " comes back as exactly 64 n's: its spaces trimmed and its
        // length cut to 64.
        assertEquals("n".repeat(64), in.readUTF());
        assertEquals("Use it", in.readUTF());
        // The two properties are written with a count first and in key order, so "a"="1" comes
        // before "b" even though the map was built with "b" first.
        assertEquals(2, in.readUnsignedShort());
        assertEquals("a", in.readUTF());
        assertEquals("1", in.readUTF());
        ShaderPackWire.Offer none = new ShaderPackWire.Offer(ShaderPackWire.Mode.NONE, "u", "h", "n", "m", Map.of("a", "1"), Set.of("x"), Set.of());
        DataInputStream n = new DataInputStream(new ByteArrayInputStream(ShaderPackWire.encode(none)));
        // Skips the two leading bytes. For NONE, the URL, hash, name and message are all empty and
        // the property count is 0, but the following count still reads 1.
        n.readUnsignedShort();
        for (int i = 0; i < 4; i++) assertEquals("", n.readUTF());
        assertEquals(0, n.readUnsignedShort());
        assertEquals(1, n.readUnsignedShort());
    }

    @Test void anAnswerIsReadByItsCodeAndBadOnesAreRefused() throws IOException {
        // Layout: leading 1, code 5 (BAD_HASH), then a writeUTF string of length 2 holding "ff".
        assertEquals(new ShaderPackWire.Answer(ShaderPackWire.Status.BAD_HASH, "ff"),
                ShaderPackWire.decodeAnswer(new byte[] {1, 5, 0, 2, 'f', 'f'}));
        // Code 9, a leading 0, and a string length cut to one byte each make decodeAnswer throw.
        assertThrows(IOException.class, () -> ShaderPackWire.decodeAnswer(new byte[] {1, 9, 0, 0}));
        assertThrows(IOException.class, () -> ShaderPackWire.decodeAnswer(new byte[] {0, 1, 0, 0}));
        assertThrows(IOException.class, () -> ShaderPackWire.decodeAnswer(new byte[] {1, 1, 0}));
    }
}
