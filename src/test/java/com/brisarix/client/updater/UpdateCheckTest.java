/*
 * Each test gets a fresh setup: a 1.0.0 jar in gameDir/mods, a local server that serves the 1.1.0
 * jar, and a game launched with settings built from the test key pair and 5 as the lowest sequence
 * accepted. The settings are kept in a folder beside gameDir. A test only puts
 * /stable/manifest.json on the server, calls check() and reads the returned decision, then
 * inspects the pending file and the updates folder through Store.
 */
package com.brisarix.client.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game, run from its jar in mods/, checks a local server that offers 1.1.0. */
class UpdateCheckTest {
    @TempDir
    Path dir;
    Path gameDir;
    KeyPair keys;
    byte[] release;
    Fixture.Server server;
    Fixture.Game game;
    Store store;

    @BeforeEach
    void start() throws Exception {
        gameDir = dir.resolve("game");
        Files.createDirectories(gameDir.resolve("mods"));
        Files.write(Fixture.liveJar(gameDir), Fixture.modJar("1.0.0"));
        keys = Fixture.keys();
        release = Fixture.modJar("1.1.0");
        server = new Fixture.Server();
        server.files.put("/stable/releases/1.1.0/client.jar", release);
        game = Fixture.launch(gameDir, server.base(), Fixture.buildSettings(dir.resolve("settings"), keys, 5));
        store = new Store(gameDir, Fixture.MOD_ID);
    }

    @AfterEach
    void stop() throws Exception {
        // The game is closed before the server it talks to.
        game.close();
        server.close();
    }

    private JsonObject offer() throws Exception {
        // Sequence 5 equals the floor that the settings carry, and the first test shows that it is
        // accepted.
        return Fixture.offer(server.base(), "1.1.0", release, 5);
    }

    private static JsonObject with(JsonObject o, String key, Object value) {
        // Works on a deep copy, so building one case never alters the base offer or another case.
        // A value that is neither a Number nor a String fails the cast with a ClassCastException.
        JsonObject copy = o.deepCopy();
        if (value instanceof Number n) copy.addProperty(key, n); else copy.addProperty(key, (String) value);
        return copy;
    }

    @Test
    void checkVerifiesDecidesDownloadsAndStages() throws Exception {
        server.files.put("/stable/manifest.json", Fixture.sign(keys, offer()));
        String decision = game.check();
        assertTrue(decision.contains("action=INSTALL, reason=update to 1.1.0"), decision + "\n" + Fixture.log(gameDir));

        Properties pending = Store.read(store.pendingFile());
        assertEquals("install", pending.getProperty("action"));
        assertEquals("1.1.0", pending.getProperty("version"));
        assertEquals("1.0.0", pending.getProperty("previousVersion"));
        // The pending file names the live jar as its target and records that jar's hash at staging
        // time, while source points at the downloaded bytes.
        assertEquals(Fixture.liveJar(gameDir).toString(), pending.getProperty("target"));
        assertEquals(Store.sha256(Fixture.liveJar(gameDir)), pending.getProperty("targetSha256"));
        assertArrayEquals(release, Files.readAllBytes(Path.of(pending.getProperty("source"))));
    }

    @Test
    void refusedManifestsAndDownloadsStageNothing() throws Exception {
        Map<String, byte[]> cases = new LinkedHashMap<>();
        // Signed with a freshly made key pair, not the one the game was given.
        cases.put("manifest rejected: bad signature", Fixture.sign(Fixture.keys(), offer()));
        cases.put("REJECT, reason=manifest expired", Fixture.sign(keys, with(with(offer(),
                "issuedAt", "2020-01-01T00:00:00Z"), "expiresAt", "2020-01-02T00:00:00Z")));
        cases.put("REJECT, reason=replayed manifest (sequence 4 < 5)", Fixture.sign(keys, with(offer(), "sequence", 4)));
        cases.put("REJECT, reason=manifest is for channel stable-testing",
                Fixture.sign(keys, with(offer(), "channel", "stable-testing")));
        cases.put("failed: download does not match the signed size/hash",
                Fixture.sign(keys, with(offer(), "size", release.length + 1)));
        // A size of 100 is below the jar's length, as the expected message requires, while a size
        // one byte above the length is reported as a mismatch.
        cases.put("failed: download larger than the signed size", Fixture.sign(keys, with(offer(), "size", 100)));
        // The expected text includes the jar's actual length, so the reason is expected to carry
        // it.
        cases.put("failed: download does not match the signed size/hash (" + release.length,
                Fixture.sign(keys, with(offer(), "sha256", "0".repeat(64))));
        for (Map.Entry<String, byte[]> c : cases.entrySet()) {
            server.files.put("/stable/manifest.json", c.getValue());
            String decision = game.check();
            assertTrue(decision.contains(c.getKey()), c.getKey() + " -> " + decision);
            // Checked after every case rather than only at the end, so a refused case that stages
            // anything is named in the failure.
            assertFalse(Files.exists(store.pendingFile()), c.getKey());
            try (Stream<Path> staged = Files.list(store.updates)) {
                assertEquals(0, staged.count(), c.getKey());
            }
        }
    }
}
