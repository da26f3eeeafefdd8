/*
 * Drives the Presets page against the backend replacement to share a setup as a short code,
 * preview it on import and delete it, and checks the daily limit and the owner rule. The clipboard
 * is the channel between the steps: share empties it and waits until Copy fills it, and Import
 * reads from it. cloud opens a PresetCloud over the same config folder the page uses, so created
 * reflects the codes this client shared, while fetch and upload talk to the server. signIn swaps
 * the session so a test can act as another account, and each test switches back to Player in a
 * finally block.
 */
package com.brisarix.client.server.social;

import static com.brisarix.client.server.social.Social.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.cosmetics.BrisarixCosmetics;
import com.brisarix.client.preset.PresetCloud;
import com.brisarix.client.preset.PresetShareCode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_320;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sharing a setup as a short code from the Presets page, against the backend replacement. */
class CloudPresetsTest {
    /** The import dialog's button for a code this client shared, in full where it fits. */
    static final List<String> DELETE = List.of("Delete shared code", "Delete code");

    @BeforeAll
    static void startTheGame() {
        // First, so the client reads its own game folder before anything else reads one.
        game();
    }

    static String clipboard() {
        return game().client.field_1774.method_1460();
    }

    /** The status line is cut to the room beside the buttons. */
    static boolean status(String message) {
        // Matches when a drawn text longer than three characters is a prefix of the message, so a
        // status cut short still counts. For example, "Copied the co" matches "Copied the code …".
        // The length floor keeps short texts such as a lone letter from matching anything.
        return drawn().stream().anyMatch(text -> text.length() > 3 && message.startsWith(text));
    }

    /** The cloud as the Presets page builds it, in this game's config folder. */
    static PresetCloud cloud() {
        return PresetCloud.inConfigDir(BadgeManager.apiBaseUrl(), TestGame.gameDir().resolve("config"));
    }

    /** Signs the client in as another offline account, as an account switcher does. */
    static void signIn(String name) {
        // The uuid is the name-based one for "OfflinePlayer:" plus the name. Signing in as
        // "Player" therefore returns to the same account the other tests use.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        game().client.session = new class_320(name, uuid, "");
    }

    /** The signed-in player's session, as the Presets page asks with it. */
    static PresetCloud.Session signed() {
        UUID me = game().client.method_1548().method_44717();
        PlayerProof proof = PlayerProof.capture(game().client, me);
        // Every call goes through the cape service's withSession with the proof captured once
        // here. The Session stays tied to the account that was signed in when signed() ran.
        return (method, path, json) -> BrisarixCosmetics.capeService().withSession(me, proof::forChallenge, method,
                path, json);
    }

    /** Share, then Copy in its dialog; the code once it is on the clipboard. */
    static String share() {
        // Emptying the clipboard first means a non-empty clipboard shows this share finished, not
        // a code left from before.
        game().client.field_1774.method_1455("");
        click("Share");
        click("Copy");
        until("the share", () -> !clipboard().isEmpty());
        return clipboard();
    }

    /** Import from the clipboard, until its preview offers to delete the code. */
    static void importToDelete() {
        click("Import");
        // The delete button only shows in the preview of a code this client shared. Here it
        // doubles as the sign that the preview loaded.
        until("the preview", () -> DELETE.stream().anyMatch(Social::shows));
    }

    static void deleteCode() {
        // The first of the two labels that is shown gets clicked; orElseThrow fails the test if
        // neither is.
        click(DELETE.stream().filter(Social::shows).findFirst().orElseThrow());
    }

    @Test
    void aSetupIsSharedAsAShortCodeLookedUpAndDeletedByItsOwner() throws Exception {
        Module fps = Brisarix.modules().getModule("FPS Display").orElseThrow();
        fps.setEnabled(true);
        menu("PRESETS");
        String code = share();
        // A short code is nine characters, and shortCode gives it back unchanged, which tells it
        // apart from a long code.
        assertEquals(9, code.length(), code);
        assertEquals(code, PresetShareCode.shortCode(code));
        assertTrue(status("Copied the code " + code + "."));

        // Imported, it is looked up and previewed; nothing changes before Apply.
        fps.setEnabled(false);
        importToDelete();
        assertTrue(drawn().containsAll(List.of("Apply shared?", "Turns on: FPS Display")));
        assertFalse(fps.isEnabled());

        // Its owner may delete it from the server.
        deleteCode();
        until("the deletion", () -> status("Deleted the shared code " + code + "."));
        // After deletion the client no longer counts the code as its own, and a fresh Import finds
        // nothing on the server.
        assertFalse(cloud().created(code));
        click("Import");
        until("the lookup", () -> status("Could not open " + code + ": no preset has this code."));
    }

    @Test
    void pastTheDailyLimitShareStillCopiesALongCodeAndSaysWhy() throws Exception {
        signIn("Prolific");
        try {
            byte[] data = "a deflated preset".getBytes(StandardCharsets.UTF_8);
            // DAILY_CODES uploads made directly as this account use up its allowance for the day.
            // The status checked below names 20, so the constant and that message must agree.
            for (int i = 0; i < PresetCloud.DAILY_CODES; i++) assertNotNull(cloud().upload(signed(), data));
            menu("PRESETS");
            String code = share();
            // Past the limit, share falls back to a long code starting "MP1." that carries the
            // preset itself, which decode can read without the server.
            assertTrue(code.startsWith("MP1."), code);
            assertNotNull(PresetShareCode.decode(code).preset());
            assertTrue(status("Copied a long code: you have shared 20 new codes today."));
        } finally {
            signIn("Player");
        }
    }

    @Test
    void aCodeAnotherAccountSharedIsNotThisOnesToDelete() throws Exception {
        signIn("Lender");
        byte[] data;
        String code;
        try {
            menu("PRESETS");
            code = share();
            assertNotNull(PresetShareCode.shortCode(code), code);
            // The stored bytes are read while still signed in as the owner, to compare against
            // what stays on the server later.
            data = cloud().fetch(code);
        } finally {
            signIn("Player");
        }
        // This client shared it, so it offers to delete it; the server says whose it is.
        assertTrue(cloud().created(code));
        menu("PRESETS");
        importToDelete();
        deleteCode();
        until("the refusal", () -> status("Could not delete " + code
                + ": only the player who shared this code can delete it."));
        assertFalse(cloud().created(code), "the code is forgotten");
        assertArrayEquals(data, cloud().fetch(code), "and stays on the server for its owner");
    }
}
