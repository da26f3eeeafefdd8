/*
 * Launches the game with a null server base and no jar in mods/, capturing System.err during the
 * launch. It then checks that an updater object still exists but reports itself inactive, both in
 * the log line and in the decision that check() returns.
 */
package com.brisarix.client.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreLaunchTest {
    @Test
    void fromTheBuildFolderTheUpdaterStaysInactiveAndLogsWhy(@TempDir Path gameDir) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        Fixture.Game game;
        try {
            game = Fixture.launch(gameDir, null);
        } finally {
            System.setErr(err);
        }
        try (game) {
            assertTrue(log.toString(UTF_8).contains("Brisarix updater inactive: not running from a JAR"),
                    log.toString(UTF_8));
            assertNotNull(game.updater);
            String decision = game.check();
            assertTrue(decision.contains("action=NONE, reason=updater inactive: not running from a JAR"), decision);
        }
    }
}
