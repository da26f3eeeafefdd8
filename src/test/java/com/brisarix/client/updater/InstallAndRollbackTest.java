/*
 * Drives one update and its rollback end to end against a local server. An updater at 1.0.0 checks
 * a signed manifest that offers 1.1.0 and stages it. The helper then swaps the live jar, three
 * unconfirmed starts of 1.1.0 queue a rollback, and a second helper run restores 1.0.0. Each step
 * builds its own objects, so everything passed between steps lives in files under gameDir: the
 * live jar, the backups folder, and the installed, pending and memory property files read through
 * Store.
 */
package com.brisarix.client.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallAndRollbackTest {
    @Test
    void helperSwapsAfterTheGameEndsAndThreeFailedStartsRollBack(@TempDir Path gameDir) throws Exception {
        byte[] old = Fixture.modJar("1.0.0"), release = Fixture.modJar("1.1.0");
        Path live = Fixture.liveJar(gameDir);
        Files.createDirectories(live.getParent());
        Files.write(live, old);
        KeyPair keys = Fixture.keys();
        Store store = new Store(gameDir, Fixture.MOD_ID);
        try (Fixture.Server server = new Fixture.Server()) {
            server.files.put("/stable/manifest.json", Fixture.sign(keys, Fixture.offer(server.base(), "1.1.0", release, 1)));
            server.files.put("/stable/releases/1.1.0/client.jar", release);
            // Nothing is asserted on the check itself; the staged update is proved by what the
            // helper does with it below.
            Fixture.updater(gameDir, "1.0.0", server.base(), keys).check();

            // The game has ended: the helper swaps the staged jar in and keeps the old one.
            assertEquals(0, Fixture.runHelper(gameDir), Fixture.log(gameDir));
            assertArrayEquals(release, Files.readAllBytes(live), Fixture.log(gameDir));
            assertArrayEquals(old, Files.readAllBytes(store.backups.resolve("brisarix-client-1.0.0.jar")));
            assertEquals("provisional", Store.read(store.installedFile()).getProperty("status"));
            assertFalse(Files.exists(store.pendingFile()));

            // Three starts of 1.1.0 that never reach the title screen.
            Updater third = null;
            // A new Updater is built for every start, so the count of failed starts can only be
            // carried between them on disk or by the server.
            for (int start = 0; start < 3; start++) {
                third = Fixture.updater(gameDir, "1.1.0", server.base(), keys);
                third.startup();
            }
            Properties pending = Store.read(store.pendingFile());
            assertEquals("rollback", pending.getProperty("action"), Fixture.log(gameDir));
            assertEquals("1.0.0", pending.getProperty("version"));
            assertTrue(third.helperStarted());
            assertEquals("1.1.0", Store.read(store.memoryFile()).getProperty("badVersions"));
            // Exactly two start_failed reports are expected over three starts, and the failure
            // message prints every health body the server received.
            assertEquals(2, server.health.stream().filter(h -> h.contains("\"event\":\"start_failed\"")).count(),
                    String.valueOf(server.health));

            // Once that start has ended too, the helper puts 1.0.0 back.
            assertEquals(0, Fixture.runHelper(gameDir), Fixture.log(gameDir));
            assertArrayEquals(old, Files.readAllBytes(live), Fixture.log(gameDir));
            assertEquals("rolledback", Store.read(store.installedFile()).getProperty("status"));
        }
    }
}
