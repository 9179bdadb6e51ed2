/*
 * Checks what start does with config/telrario-policy.json and world/telrario-world.txt. With no
 * file it writes one with everything allowed; it keeps a readable file's values, clamps them to
 * their maximums, drops unknown keys and rewrites the file with every mod. It leaves a file that
 * will not parse untouched while allowing everything, and it moves the older single-mod file's
 * values into the new layout. The world id is written on the first start and left alone after
 * that.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The rules file and the world id file, as the server reads and writes them at start. */
class RulesFileTest {
    @TempDir Path dir;

    private Path file() { return dir.resolve("config/telrario-policy.json"); }

    private JsonObject rules() throws Exception { return JsonParser.parseString(Files.readString(file())).getAsJsonObject(); }

    /**
     * Throws unless the file has buildprint.features.paste.
     */
    private static boolean paste(JsonObject rules) {
        return rules.getAsJsonObject("buildprint").getAsJsonObject("features").get("paste").getAsBoolean();
    }

    @Test void firstStartWritesEverythingAllowed() throws Exception {
        Host.start(Host.Loader.FABRIC, dir);
        JsonObject rules = rules();
        assertTrue(paste(rules));
        // A fresh file holds paste_max as 0.
        assertEquals(0, rules.getAsJsonObject("buildprint").getAsJsonObject("limits").get("paste_max").getAsInt());
        assertEquals("", rules.get("message").getAsString());
        assertTrue(rules.get("map_mod_ids").getAsBoolean());
    }

    @Test void anEditedFileIsReadAndRewrittenInFullShapeWithoutUnknowns() throws Exception {
        Files.createDirectories(file().getParent());
        // Holds an unknown feature, an unknown limit, an unknown mod and a printer speed of 99,
        // which is above the maximum.
        Files.writeString(file(), "{\"buildprint\": {\"features\": {\"paste\": false, \"teleport\": true},"
                + " \"limits\": {\"printer_speed\": 99, \"speed\": 3}}, \"wildform\": {}, \"message\": \"hi\"}");
        Host host = Host.start(Host.Loader.FABRIC, dir);
        JsonObject rules = rules();
        assertFalse(paste(rules));
        // 99 is clamped to 16, the same cap that the limit command applies.
        assertEquals(16, rules.getAsJsonObject("buildprint").getAsJsonObject("limits").get("printer_speed").getAsInt());
        assertFalse(rules.getAsJsonObject("buildprint").getAsJsonObject("features").has("teleport"));
        assertFalse(rules.getAsJsonObject("buildprint").getAsJsonObject("limits").has("speed"));
        assertFalse(rules.has("wildform"));
        assertTrue(rules.has("sorted") && rules.has("charted"));
        assertTrue(host.console("vspolicy").contains("  Note: hi"));
    }

    @Test void aFileThatWontReadAllowsEverythingAndStaysForFixing() throws Exception {
        Files.createDirectories(file().getParent());
        // The braces are never closed, so this does not parse.
        Files.writeString(file(), "{\"buildprint\": {\"features\": {\"paste\": false}");
        Host host = Host.start(Host.Loader.FABRIC, dir);
        // The broken file stays byte for byte as written so it can be fixed by hand.
        assertEquals("{\"buildprint\": {\"features\": {\"paste\": false}", Files.readString(file()));
        assertTrue(host.console("vspolicy status buildprint").contains("  Paste: allowed  buildprint.paste"));
    }

    @Test void theOldFileIsMovedOverAndRenamed() throws Exception {
        Path old = dir.resolve("config/buildprint-policy.json");
        Files.createDirectories(old.getParent());
        // The older file is flat, and its printer_max_blocks_per_tick turns into buildprint's
        // printer_speed limit.
        Files.writeString(old, "{\"features\": {\"paste\": false}, \"printer_max_blocks_per_tick\": 5, \"message\": \"old\"}");
        Host.start(Host.Loader.FABRIC, dir);
        JsonObject rules = rules();
        assertFalse(paste(rules));
        assertEquals(5, rules.getAsJsonObject("buildprint").getAsJsonObject("limits").get("printer_speed").getAsInt());
        assertEquals("old", rules.get("message").getAsString());
        // The old file is renamed with a .moved suffix, not deleted.
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(dir.resolve("config/buildprint-policy.json.moved")));
    }

    @Test void theWorldIdIsMintedOnceAndKept() throws Exception {
        Host.start(Host.Loader.FABRIC, dir);
        Path world = dir.resolve("world/telrario-world.txt");
        String id = Files.readString(world).trim();
        // Only the id's length, 36 characters, is checked.
        assertEquals(36, id.length());
        // Appends a second line and then starts under the other loader; the file comes back
        // unchanged, so the id is not minted again and the added lines stay.
        Files.writeString(world, id + "\nCreative\n");
        Host.start(Host.Loader.NEOFORGE, dir);
        assertEquals(id + "\nCreative\n", Files.readString(world));
    }
}
