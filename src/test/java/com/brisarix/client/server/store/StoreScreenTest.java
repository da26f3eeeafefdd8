/*
 * Five ordered tests share one game and one account, so the balance carries over: test 4 credits
 * 300 while another device spends 250, leaving 50, and test 5 credits 450 and buys Ember Veil for
 * 450, leaving the 50 it checks. Each test reopens the store from the HUD editor and judges it by
 * the drawn texts, widget labels, the links recorded by class_156.method_668() and the preview
 * cache on disk.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.store.CommerceView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_156;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The store screen against the backend replacement, from the HUD editor's Cosmetics banner, one test per job. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreScreenTest {
    @BeforeAll
    static void startTheGame() {
        // Starts the game before the first test.
        game();
    }

    @Test
    @Order(1)
    void theStoreShowsTheServersLanesAnEmptyWalletAndNothingOwned() {
        openFromHudEditor();
        List<String> shown = drawn();
        assertTrue(shown.contains("0 Arkoins"), "the wallet pill: " + shown);
        assertTrue(shown.stream().anyMatch(text -> text.startsWith("Resets ")), "the weekly lane's countdown");
        assertTrue(shown.containsAll(List.of("Ember Veil", "450 Arkoins", "Straw Boater", "300 Arkoins")),
                "this week's drop, priced: " + shown);
        assertTrue(cards().containsAll(List.of("Kingdom Banner, Cape", "Frost Line, Cape")),
                "the other lanes, further down: " + cards());

        click("Owned");
        assertTrue(drawn().contains("No owned cosmetics yet."));
        click("Store");

        // The balance pill opens the wallet panel with Top Up and Refresh.
        click(wallet());
        // With the panel open there are two Top Up buttons.
        assertEquals(2, all("Top Up").size(), "the header's and the panel's");
        assertEquals(1, all("Refresh").size());
        run("key ESCAPE");
        assertFalse(drawn().contains("Refresh"), "Escape closes the panel");
    }

    @Test
    @Order(2)
    void aProductOpensWithItsDetailsPreviewAndWhatItCosts() throws Exception {
        openFromHudEditor();
        inspect("Ember Veil");
        List<String> shown = drawn();
        assertTrue(shown.containsAll(List.of("INSPECT", "Cape", "A cape of slow embers.", "Not Owned", "Need 450 Arkoins")),
                "the drawer: " + shown);
        assertEquals("Top Up", widget("Top Up").method_25369().getString(), "short of Arkoins, the action tops up");
        // The cape's uploaded preview package was fetched and kept in the store's encrypted cache.
        Path cache = TestGame.gameDir().resolve("brisarix-cache/store");
        // The cache is polled for up to 20 s until the folder holds any file.
        until("the preview", () -> Files.isDirectory(cache) && count(cache) > 0);
        run("key ESCAPE");
        settle();
        assertFalse(drawn().contains("INSPECT"), "Escape closes the drawer");
    }

    @Test
    @Order(3)
    void topUpOpensTheWebsiteWithATicketThatNeverPays() {
        openFromHudEditor();
        // Counted before the click, so only a link opened by this click satisfies the wait.
        int opened = class_156.method_668().opened().size();
        click(all("Top Up").getFirst());
        until("the browser", () -> class_156.method_668().opened().size() > opened);
        URI link = (URI) class_156.method_668().opened().getLast();
        // The ticket must be exactly 64 lowercase hex digits.
        assertTrue(link.toString().matches("https://store\\.example/#topup\\?ticket=[0-9a-f]{64}"), link.toString());
        until("the notice", () -> drawn().stream().anyMatch(text -> text.startsWith("Top Up opened in your browser: ")));
        assertEquals(link.toString(), game().client.field_1774.method_1460(), "the link is copied too");
        click(wallet());
        click("Refresh");
        // Waits until the panel is drawn again, then checks the balance stayed at 0.
        until("the refreshed wallet", () -> drawn().contains("Refresh"));
        assertTrue(drawn().contains("0 Arkoins"), "no coins arrive");
    }

    @Test
    @Order(4)
    void aPurchaseTheWalletCannotCoverIsRefusedAndNothingIsOwned() throws Exception {
        // 300 is exactly the Straw Boater's price, so the screen offers Purchase.
        game().backend.credit(me(), 300);
        openFromHudEditor();
        inspect("Straw Boater");
        assertEquals("Purchase", widget("Purchase").method_25369().getString());
        // Meanwhile the same account spends 250 of its 300 coins on another device.
        assertEquals(CommerceView.Result.PURCHASED, Player.me().buy("shield:oak-ward"));
        click("Purchase");
        until("the answer", () -> drawn().contains("Insufficient Arkoins"));
        assertTrue(drawn().contains("Not Owned"));
        // The server's owned hats are checked too, not only the screen.
        assertFalse(Player.me().state("hats").getAsJsonArray("owned").toString().contains("straw_boater"));
    }

    @Test
    @Order(5)
    void aCreditedWalletBuysAndTheCapeIsOwnedAndCanBeWorn() throws Exception {
        // 50 left from test 4 plus 450 makes 500; the cape costs 450.
        game().backend.credit(me(), 450);
        openFromHudEditor();
        inspect("Ember Veil");
        click("Purchase");
        until("the purchase", () -> drawn().contains("NEW COSMETIC UNLOCKED"));
        run("key ESCAPE");
        // The first Escape closes the unlock notice, after which the drawer offers Equip.
        until("the cape to be usable", () -> all("Equip").size() == 1);
        assertTrue(drawn().containsAll(List.of("Owned", "50 Arkoins")));
        run("key ESCAPE");
        settle();
        click("Owned");
        assertEquals(1, all("Ember Veil, Cape").size(), "the Owned grid");
    }

    private static long count(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            // An unreadable folder counts as empty, so until keeps polling.
            return files.count();
        } catch (java.io.IOException e) {
            return 0;
        }
    }
}
