/*
 * Checks three rules with no network or files: the order in which Policy.decide tests a manifest,
 * the SemVer grammar and ordering that Version accepts, and how Store.inside confines paths. The
 * policy test starts from a manifest that breaks every rule and then fixes the rules one at a
 * time, so each decision must name the earliest rule still broken.
 */
package com.brisarix.client.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void policyAppliesItsRulesInOrder() throws Exception {
        String base = "https://updates.example";
        // From the rows below: sequence 5 passes and 4 is a replay, Java 21 fails a minimum of 99,
        // Minecraft 1.21 is accepted for 1.21.11, and 1.1.0 counts as failed before.
        Policy.Context ctx = new Policy.Context(Fixture.MOD_ID, "stable", Version.parse("1.0.0"), "1.21.11",
                Version.parse("0.17.3"), 21, base, 5, Set.of("1.1.0"), Instant.now(), "install");
        // key, wrong value, right value, the verdict while this is the first wrong value
        String[][] rules = {
            {"modId", "\"other-mod\"", "\"brisarix-client\"", "REJECT: manifest is for mod other-mod"},
            {"channel", "\"beta\"", "\"stable\"", "REJECT: manifest is for channel beta"},
            {"sequence", "4", "5", "REJECT: replayed manifest"},
            {"expiresAt", "\"2020-01-02T00:00:00Z\"", "\"2100-01-01T00:00:00Z\"", "REJECT: manifest expired"},
            {"updatesEnabled", "false", "true", "PAUSE: updates paused"},
            {"version", "\"0.9.0\"", "\"1.1.0\"", "REJECT: unauthorised downgrade to 0.9.0"},
            {"version", "\"1.1.0\"", "\"1.2.0\"", "NONE: 1.1.0 failed here before"},
            {"minecraftVersion", "\"1.20.4\"", "\"1.21\"", "NONE: 1.2.0 needs Minecraft 1.20.4"},
            {"fabricLoaderMinimum", "\"0.99.0\"", "\"0.17.3\"", "NONE: 1.2.0 needs Fabric Loader"},
            {"javaMinimum", "99", "21", "NONE: 1.2.0 needs Java 99"},
            {"downloadUrl", "\"https://elsewhere.example/stable/releases/1.2.0/client.jar\"",
                "\"" + base + "/stable/releases/1.2.0/client.jar\"", "REJECT: download URL not allowed"},
            {"rolloutPercent", "0", "100", "NONE: 1.2.0 is rolling out to 0%"},
        };
        JsonObject m = Fixture.offer(base, "1.2.0", new byte[] {1}, 5);
        m.addProperty("issuedAt", "2020-01-01T00:00:00Z");
        // Applied backwards so that, for a key listed twice, the earlier row's wrong value wins:
        // version ends as 0.9.0, not 1.1.0.
        for (int i = rules.length - 1; i >= 0; i--) {
            m.add(rules[i][0], JsonParser.parseString(rules[i][1]));
        }
        // Each pass expects the verdict of the first row that is still wrong, then writes that
        // row's right value; fixing the downgrade writes 1.1.0, which is the next row's wrong
        // value.
        for (String[] rule : rules) {
            Policy.Decision d = Policy.decide(Manifest.parsePayload(m.toString().getBytes(UTF_8)), ctx);
            assertTrue((d.action() + ": " + d.reason()).startsWith(rule[3]), d.toString());
            m.add(rule[0], JsonParser.parseString(rule[2]));
        }
        assertEquals(new Policy.Decision(Policy.Action.INSTALL, "update to 1.2.0"),
                Policy.decide(Manifest.parsePayload(m.toString().getBytes(UTF_8)), ctx));
    }

    @Test
    void versionsParseOnlyInCanonicalFormAndOrderAsSemVer() {
        // Pre-releases rank below their release, and numeric identifiers compare as numbers
        // (beta.2 < beta.11, 1.2.0 < 1.10.0). A shorter identifier list ranks first (alpha <
        // alpha.1).
        String[] ascending = {"0.16.14", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta",
            "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.2.0", "1.10.0", "2.0.0"};
        for (int i = 0; i < ascending.length; i++) {
            Version v = Version.parse(ascending[i]);
            assertEquals(ascending[i], v.toString());
            assertEquals(0, v.compareTo(Version.parse(ascending[i])));
            if (i > 0) {
                assertTrue(Version.parse(ascending[i - 1]).compareTo(v) < 0, ascending[i - 1] + " < " + v);
                assertTrue(v.compareTo(Version.parse(ascending[i - 1])) > 0, v + " > " + ascending[i - 1]);
            }
        }
        // Rejected: a prefix or a leading space, two or four parts, leading zeros, build metadata,
        // empty or zero-led pre-release identifiers, stray characters, and a part too large for an
        // int.
        for (String bad : new String[] {"", "v1.2.0", "1.2", "1.2.0.0", "01.2.0", " 1.2.0", "1.2.0+build",
            "1.2.0-", "1.2.0-01", "1.2.0-a..b", "1.2.0/x", "1.2.0-a?b", "9999999999.0.0"}) {
            assertFalse(Version.valid(bad), bad);
            assertThrows(IllegalArgumentException.class, () -> Version.parse(bad), bad);
        }
        assertFalse(Version.valid(null));
    }

    @Test
    void storeInsideKeepsPathsBelowTheFolder() {
        // Only paths strictly below the folder, once .. is resolved, count as inside; the sibling
        // updates-other shows that a shared name prefix is not enough.
        Path updates = new Store(Path.of("/game"), Fixture.MOD_ID).updates;
        assertTrue(Store.inside(updates, updates.resolve("brisarix-client-1.1.0.jar")));
        assertTrue(Store.inside(updates, updates.resolve("x/../a.jar")));
        assertFalse(Store.inside(updates, updates));
        assertFalse(Store.inside(updates, updates.resolve("../backups/a.jar")));
        assertFalse(Store.inside(updates, updates.resolveSibling("updates-other").resolve("a.jar")));
        assertFalse(Store.inside(updates, Path.of("/etc/passwd")));
        assertFalse(Store.inside(updates, Path.of("a.jar")));
    }
}
