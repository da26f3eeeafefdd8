/*
 * Checks capes against the backend replacement in @Order sequence, each test building on the state
 * the last one left. Nothing is owned until bought, the bought cape is equipped from the store,
 * and another player's equip and unequip reach this client. The world is joined once in setup so
 * the badge service's live socket stays open. Ownership and the equipped cape are read both from
 * CapeManager and from the server's state for the player, through equipped.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.cosmetics.cape.CapeAccess;
import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.store.CommerceView;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Capes against the backend replacement: who owns them, wearing one, and seeing another player's change. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CapesTest {
    @BeforeAll
    static void startTheGame() {
        game();
        // In a world from the start: the badge service keeps its live socket open only there.
        run("join");
    }

    @Test
    @Order(1)
    void noCapeIsOwnedUntilTheServerSaysOneWasBought() throws Exception {
        CapeManager capes = CapeManager.get();
        // Leaving LOCKED marks the cape service's first answer; before that, canUse says nothing
        // about ownership.
        until("the cape service's first answer", () -> capes.access() != CapeAccess.LOCKED);
        for (String cape : List.of("ember_veil", "frost_line", "kingdom_banner")) assertFalse(capes.canUse(cape), cape);

        // Bought on another device: the store, opened here, sees it in the inventory and has the cape service ask again.
        game().backend.credit(me(), 450);
        // Bought through the server rather than the store screen, so this client only learns of it
        // when the store is opened.
        assertEquals(CommerceView.Result.PURCHASED, Player.me().buy("ember_veil"));
        openFromHudEditor();
        until("the cape to be usable", () -> capes.canUse("ember_veil"));
        assertFalse(capes.canUse("frost_line"));
        click("Owned");
        // The Owned filter must show exactly the one cape bought above.
        assertEquals(List.of("Ember Veil, Cape"), cards());
    }

    @Test
    @Order(2)
    void aCapeEquippedFromTheCosmeticsScreenIsSavedOnTheServerAndWorn() throws Exception {
        openFromHudEditor();
        inspect("Ember Veil");
        until("the cape to be ready to wear", () -> all("Equip").size() == 1);
        click("Equip");
        until("the server to have it", () -> "ember_veil".equals(equipped(Player.me())));
        // Beyond the server record, the local manager must report the cape as worn by this player.
        assertEquals("ember_veil", CapeManager.get().getEquippedCape(me()).id(), "the cape the player wears");
        until("the drawer to offer taking it off", () -> drawn().contains("Equipped") && all("Remove").size() == 1);
    }

    @Test
    @Order(3)
    void anotherPlayersCapeChangesAsTheyChangeIt() throws Exception {
        Player alex = Player.named("Alex");
        game().backend.credit(alex.id(), 600);
        assertEquals(CommerceView.Result.PURCHASED, alex.buy("frost_line"));
        // Alex is in no tab list here, so only the live socket can tell this client.
        assertEquals("none", CapeManager.get().getEquippedCape(alex.id()).id());
        // Alex's change goes straight to the server; this client can only learn of it over the
        // socket.
        alex.send("PUT", "/v1/capes/equipped", "{\"capeId\":\"frost_line\"}");
        until("Alex's cape", () -> "frost_line".equals(CapeManager.get().getEquippedCape(alex.id()).id()));
        alex.send("PUT", "/v1/capes/equipped", "{\"capeId\":null}");
        // Sending a null capeId must leave Alex with no cape here as well.
        until("Alex to take it off", () -> CapeManager.get().getEquippedCape(alex.id()).isNone());
    }

    static String equipped(Player player) {
        var cape = player.state("capes").get("equipped");
        // A JSON null becomes a Java null, so comparing it with a cape id by equals gives false
        // instead of throwing.
        return cape.isJsonNull() ? null : cape.getAsString();
    }
}
