/*
 * Three ordered tests share one game and one world joined up front, each starting from what the
 * previous left: the first stops the backend and starts a new one on the same port, and the later
 * tests rely on that restart. The static server field follows whichever backend is answering, so
 * credits and checks go to the live one, and the AfterAll stops only a backend this class started
 * itself.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.store.CommerceView;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import host.backend.Backend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the store and the cosmetics rest on when the server goes away, forgets a session, or another device wins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreErrorPathsTest {
    /** The server now answering: the launcher's, then the one started in its place. */
    static Backend server;

    @BeforeAll
    static void inAWorld() {
        server = game().backend;
        run("join");
    }

    @AfterAll
    static void stop() {
        // The launcher's own backend is left alone; only a replacement started here is stopped.
        if (server != game().backend) server.stop();
    }

    @Test
    @Order(1)
    void aServerThatWentAwayLeavesTheStoreUnavailableUntilARefreshFindsItBack() {
        // Opened and closed before the stop, so the next reachStore opens the store afresh against
        // a missing server.
        openFromHudEditor();
        run("key ESCAPE");
        server.stop();

        reachStore();
        run("tick");
        until("the store to give up", () -> drawn().contains("Arkoins service unavailable."));
        click(all("Top Up").getFirst());
        // The status line, cut to the screen's width.
        until("the refusal", () -> drawn().stream().anyMatch(text -> text.startsWith(
                "Top Up could not start: Couldn't reach store.example.")));

        // Back (restarted, so it has forgotten every session): the wallet panel's Refresh reads it all again.
        server = Backend.start(URI.create(origin()).getPort());
        click(wallet());
        click("Refresh");
        until("this week's lane", () -> drawn().stream().anyMatch(text -> text.startsWith("Resets ")));
    }

    @Test
    @Order(2)
    void theLiveSocketComesBackWithTheServer() throws Exception {
        // The client's socket closed with the old server; it tries again after 2 s, 4 s, ... and finds the new one.
        until("the client to listen again", 30, () -> server.liveSockets() == 1);
        Player alex = Player.named("Alex");
        // 450 is exactly Ember Veil's price.
        server.credit(alex.id(), 450);
        assertEquals(CommerceView.Result.PURCHASED, alex.buy("ember_veil"));
        alex.send("PUT", "/v1/capes/equipped", "{\"capeId\":\"ember_veil\"}");
        // Alex is in no tab list here: only the socket can bring this.
        until("Alex's cape", () -> "ember_veil".equals(CapeManager.get().getEquippedCape(alex.id()).id()));
    }

    @Test
    @Order(3)
    void aChangeAnotherDeviceSavedFirstIsNotOverwritten() throws Exception {
        server.credit(me(), 900);
        Player phone = Player.me();
        for (String product : List.of("shield:oak-ward", "hat:straw_boater", "hat:top_hat_black")) {
            assertEquals(CommerceView.Result.PURCHASED, phone.buy(product), product);
        }
        openFromHudEditor();
        // Refresh (R in the wallet panel) has shields and hats read again.
        click(wallet());
        // R refreshes inside the wallet panel; Escape then closes the panel.
        run("key R");
        run("key ESCAPE");

        click("Shields");
        inspect("Oak Ward");
        until("the shield to be equippable", () -> all("Equip").size() == 1);
        // The phone saves first, so this client's change is based on a revision that is gone: refused, then read again.
        phone.send("PUT", "/v1/shields/equipped", "{\"productId\":\"oak-ward\",\"expectedRevision\":0,\"requestId\":\""
                + UUID.randomUUID() + "\"}");
        click("Equip");
        until("the phone's choice", () -> drawn().contains("Equipped") && all("Remove").size() == 1);
        assertEquals(1, phone.state("shields").get("revision").getAsLong(), "one write landed");

        run("key ESCAPE");
        settle();
        click("Hats");
        inspect("Straw Boater");
        until("the hat to be wearable", () -> all("Equip").size() == 1);
        // The same race for hats: the screen must end showing the phone's top hat, with the straw
        // boater still offering Equip.
        phone.send("PUT", "/v1/hats/equipped", "{\"hatId\":\"top_hat_black\",\"expectedRevision\":0,\"requestId\":\""
                + UUID.randomUUID() + "\"}");
        click("Equip");
        until("the phone's choice", () -> "top_hat_black".equals(Headwear.service().equippedId()));
        assertEquals("\"top_hat_black\"", phone.state("hats").get("equipped").toString());
        assertEquals(1, all("Equip").size(), "the straw boater is not worn");
    }
}
