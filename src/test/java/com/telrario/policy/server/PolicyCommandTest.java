/*
 * Runs /vspolicy subcommands from the console and from players and checks the exact reply lines,
 * the saved JSON and, for one change, the payload a player received. Each test starts a fresh
 * Fabric host in its own temp directory, so no rules or players carry over between tests. Players
 * joined with a mod's policy channel are the ones counted as online for that mod, and "Sent to N
 * player(s)" counts the players who were sent the update.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.policy.common.Catalog;
import com.telrario.policy.common.Policy;
import com.telrario.policy.common.PolicyWire;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.Host;

/** /vspolicy from the console and from players. */
class PolicyCommandTest {
    @TempDir Path dir;
    private Host host;

    @BeforeEach void start() throws Exception { host = Host.start(Host.Loader.FABRIC, dir); }

    /**
     * Parses the file again on each call, so it sees whatever the last command saved.
     */
    private JsonObject buildprint() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/telrario-policy.json")))
                .getAsJsonObject().getAsJsonObject("buildprint");
    }

    @Test void statusSummarisesAndListsOneModsRules() {
        // Ann has only BuildPrint's channel, so BuildPrint shows 1 of 1 online and Sorted 0 of 1.
        host.join("Ann", 0, GameType.SURVIVAL, "buildprint:policy");
        List<String> summary = host.console("vspolicy status");
        assertTrue(summary.contains("  BuildPrint: everything allowed  1 of 1 online"), summary::toString);
        assertTrue(summary.contains("  Sorted: everything allowed  0 of 1 online"), summary::toString);
        // With a mod name, status lists each rule with its current value and its dotted key.
        assertTrue(host.console("vspolicy status sorted").contains("  Click speed cap: none  sorted.clicks_per_tick"));
        assertEquals(List.of("Unknown mod 'wildform'. Known: buildprint, sorted, charted."), host.console("vspolicy status wildform"));
    }

    @Test void disableSavesSendsAndCounts() throws Exception {
        Client ann = host.join("Ann", 0, GameType.SURVIVAL, "buildprint:policy");
        // Bob joins without a channel, so the reply counts only Ann.
        host.join("Bob", 0, GameType.SURVIVAL);
        assertEquals(List.of("Paste is now turned off in BuildPrint. Sent to 1 player."), host.console("vspolicy disable buildprint.paste"));
        assertFalse(buildprint().getAsJsonObject("features").get("paste").getAsBoolean());
        // Decodes Ann's newest payload on the channel to show that the change reached her, not
        // only the file.
        List<byte[]> got = ann.received("buildprint:policy");
        Policy sent = PolicyWire.decode(Catalog.BUILDPRINT, got.get(got.size() - 1));
        assertFalse(sent.allows(Catalog.BUILDPRINT, Catalog.BUILDPRINT_PASTE));
        // A bare "sort" with no mod prefix is accepted and resolved to Sorted.
        assertEquals(List.of("Sorting is now allowed in Sorted. Sent to 1 player."), host.console("vspolicy enable sort"));
        assertEquals(List.of("Unknown feature 'buildprint.fly'. Try buildprint.easy_place, buildprint.drag_place,"
                + " buildprint.easy_destroy or press Tab for the rest."), host.console("vspolicy disable buildprint.fly"));
    }

    @Test void limitsAreCappedRemovedAndHeldAtTheirMax() throws Exception {
        // 40 is above printer speed's maximum, so 16 is stored and reported; with nobody online
        // the count is 0.
        assertEquals(List.of("Printer speed in BuildPrint is capped at 16 blocks per tick. Sent to 0 players."),
                host.console("vspolicy limit buildprint.printer_speed 40"));
        assertEquals(16, buildprint().getAsJsonObject("limits").get("printer_speed").getAsInt());
        // The mod prefix may be left off a limit key too.
        host.console("vspolicy limit printer_speed 0");
        assertEquals(0, buildprint().getAsJsonObject("limits").get("printer_speed").getAsInt());
        // -1 fails the integer argument's minimum of 0 before the command runs, so the reply is
        // the parser's own message.
        assertTrue(host.console("vspolicy limit buildprint.printer_speed -1").get(0).startsWith("Integer must not be less than 0"));
        assertTrue(host.console("vspolicy limit nope 3").get(0).startsWith("Unknown limit 'nope'. Known: buildprint.printer_speed"));
    }

    @Test void theNoteIsSetAndCleared() throws Exception {
        // The note takes the rest of the line, commas and spaces included.
        assertEquals(List.of("Note set. Sent to 0 players."), host.console("vspolicy message set Be nice, all"));
        assertTrue(host.console("vspolicy").contains("  Note: Be nice, all"));
        assertEquals(List.of("Note cleared. Sent to 0 players."), host.console("vspolicy message clear"));
        assertTrue(host.console("vspolicy").contains("  Note: none"));
    }

    @Test void reloadReadsAHandEditedFile() throws Exception {
        Path file = dir.resolve("config/telrario-policy.json");
        // Flips paste in the file by hand; the change only shows once reload has run.
        Files.writeString(file, Files.readString(file).replace("\"paste\": true", "\"paste\": false"));
        host.join("Ann", 0, GameType.SURVIVAL, "charted:policy");
        assertEquals(List.of("Reloaded telrario-policy.json. Sent to 1 player."), host.console("vspolicy reload"));
        assertTrue(host.console("vspolicy").contains("  BuildPrint: off: Paste  0 of 1 online"));
    }

    @Test void theAliasRunsTheSameTreeOnlyForOperatorsAndTabCompletes() {
        // The long name answers the same subcommands as vspolicy.
        assertTrue(host.console("voxelsproutpolicy status buildprint").contains("  Paste: allowed  buildprint.paste"));
        assertEquals("TelraRio Policy", host.console("voxelsproutpolicy").get(0));
        Client guest = host.join("Guest", 0, GameType.SURVIVAL);
        // For a permission-0 player both names read as unknown commands, not as denied ones.
        assertTrue(guest.command("vspolicy status").get(0).startsWith("Unknown or incomplete command"));
        assertTrue(guest.command("voxelsproutpolicy status").get(0).startsWith("Unknown or incomplete command"));
        Client op = host.join("Op", 2, GameType.SURVIVAL);
        assertEquals("TelraRio Policy", op.command("vspolicy status").get(0));
        // Mod ids come back in alphabetical order, unlike the order in the unknown-mod reply.
        assertEquals(List.of("buildprint", "charted", "sorted"), host.complete("vspolicy status "));
        assertEquals(List.of("buildprint.paste"), host.complete("vspolicy disable buildprint.pas"));
        // Only sorted's limit starts with "s", so one key is offered.
        assertEquals(List.of("sorted.clicks_per_tick"), host.complete("voxelsproutpolicy limit s"));
    }
}
