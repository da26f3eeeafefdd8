/*
 * Checks that a cape change recorded as sent but never answered, left by an earlier run, pauses
 * cape saving until the player resumes it from the store. Setup writes that record into
 * pending-writes.json before the game starts. The test then buys a cape, sees the paused notice,
 * and resumes saving. Finally it checks that the record no longer names the old cape and that
 * equipping the new one reaches the server.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.store.CommerceView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A cape change the last run sent but never heard back about holds saving until the player resumes it. */
class CapeSavingAfterRestartTest {
    static Path record;

    @BeforeAll
    static void theLastRunEndedBeforeItsAnswer() throws Exception {
        // What CapeService records before it sends a change, left by a game that quit before the answer came.
        UUID player = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        record = TestGame.gameDir().resolve("config/brisarix/pending-writes.json");
        Files.createDirectories(record.getParent());
        // The entry is for the default Player account, marked as sent a minute ago with a fresh
        // operation id. The file has to be in place before game() starts the client.
        Files.writeString(record, "{\"format\":1,\"entries\":[{\"kind\":\"CAPE\",\"account\":\"" + player
                + "\",\"value\":\"frost_line\",\"sentAt\":" + (System.currentTimeMillis() - 60_000L)
                + ",\"operationId\":\"" + UUID.randomUUID() + "\"}],\"unreadableSince\":-1,\"cleared\":[]}");
        game();
        // The record only matters if the signed-in account is the one it names.
        assertEquals(player, me());
    }

    @Test
    void theStoreOffersToResumeSavingAndThenSaves() throws Exception {
        game().backend.credit(me(), 450);
        // The purchase goes to the server directly, so the store screen sees an owned cape that is
        // not yet equipped.
        assertEquals(CommerceView.Result.PURCHASED, Player.me().buy("ember_veil"));
        openFromHudEditor();
        inspect("Ember Veil");
        // The server never got frost_line, so the change can't be ruled in or out: the choice is frozen.
        until("the offer to resume", () -> all("Resume saving").size() == 1);
        assertTrue(drawn().contains("Saving paused: an earlier cape change wasn't confirmed."));
        click("Resume saving");
        until("saving to resume", () -> drawn().contains("Saving resumed.") && all("Equip").size() == 1);
        // Resuming must rewrite the record without the unconfirmed frost_line change.
        assertFalse(Files.readString(record).contains("frost_line"), "the record is settled");
        click("Equip");
        until("the server to have it", () -> "ember_veil".equals(CapesTest.equipped(Player.me())));
    }
}
