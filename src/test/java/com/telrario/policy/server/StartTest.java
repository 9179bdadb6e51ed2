/*
 * Starts the host under each loader, Fabric and NeoForge, through one shared check: both files
 * must exist after start, and the console's first /vspolicy reply line must be the title.
 */
package com.telrario.policy.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Each loader finds the mod its own way, starts it, and the server then answers its command. */
class StartTest {
    @TempDir Path dir;

    @Test void fabricCreatesTheMainEntrypointAndStarts() throws Exception {
        startsAndAnswers(Host.Loader.FABRIC);
    }

    @Test void neoForgeConstructsTheModClassAndStarts() throws Exception {
        startsAndAnswers(Host.Loader.NEOFORGE);
    }

    /**
     * Both loaders must produce the same files and the same reply, since the tests share this one
     * check.
     */
    private void startsAndAnswers(Host.Loader loader) throws Exception {
        Host host = Host.start(loader, dir);
        assertTrue(Files.exists(dir.resolve("config/telrario-policy.json")));
        assertTrue(Files.exists(dir.resolve("world/telrario-world.txt")));
        assertEquals("TelraRio Policy", host.console("vspolicy").get(0));
    }
}
