/*
 * Checks hats and shields against the backend replacement in @Order sequence, in one world that
 * Alex joins during setup. The store lists the hat catalogue, and a hat bought in the store is
 * equipped, saved on the server and cached on disk. Alex's hat change shows up here, a shield
 * bought and equipped is recorded on the server, and Alex's shield is drawn in his hand. Alex's
 * purchases go straight to the server through Player. This client's own purchases go through the
 * store screen after the backend credits Arkoins. heldShield builds a one-layer render state, runs
 * ShieldEquipment.apply on it and reports which renderer a held shield would get.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.cosmetics.headwear.Headwear;
import com.brisarix.client.mixin.ItemLayerRenderStateAccessor;
import com.brisarix.client.store.CommerceView;
import com.brisarix.client.store.ShieldEquipment;
import com.brisarix.client.store.StoreShieldRenderer;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10444;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_811;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Hats and shields against the backend replacement: the catalogue, wearing one, and another player's. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HatsAndShieldsTest {
    static final Player ALEX = Player.named("Alex");

    @BeforeAll
    static void inAWorldWithAlex() {
        game();
        run("join");
        // Alex goes into the tab list, so this client knows him as a player in the world.
        game().client.method_1562().addPlayerListEntry(new class_640(new GameProfile(ALEX.id(), ALEX.name())));
    }

    @Test
    @Order(1)
    void theHatsTabListsTheCatalogueAndFetchesTheDeliveredHat() throws Exception {
        openFromHudEditor();
        click("Hats");
        settle();
        // The card order is checked too, not just which cards are present.
        assertEquals(List.of("Straw Boater, Hat", "Black Axe Mafia Hat, Hat", "Navy Axe Mafia Hat, Hat"), cards());
        assertTrue(drawn().containsAll(List.of("300 Arkoins", "350 Arkoins")));
        // The straw boater is a delivered hat: the hat catalogue lists it.
        until("the hat catalogue", () -> Headwear.delivered().contains("straw_boater"));
        assertEquals("Straw Boater", Headwear.name("straw_boater"));
    }

    @Test
    @Order(2)
    void aHatBoughtInTheStoreIsWornAndSaved() throws Exception {
        // The wallet is credited on the server before the in-store purchase.
        game().backend.credit(me(), 300);
        openFromHudEditor();
        click("Hats");
        inspect("Straw Boater");
        click("Purchase");
        until("the purchase", () -> drawn().contains("NEW COSMETIC UNLOCKED"));
        run("key ESCAPE");
        until("the hat to be wearable", () -> all("Equip").size() == 1);
        click("Equip");
        // The server's equipped value is compared in its JSON form, quotes included.
        until("the server to have it", () -> Player.me().state("hats").get("equipped").toString().equals("\"straw_boater\""));
        until("the drawer to say so", () -> drawn().contains("Hat saved."));
        assertEquals("straw_boater", Headwear.service().worn(me(), true));
        // The hat's bundle has to load before its file can be expected in the cache below.
        until("its bundle", () -> Headwear.registry().get("straw_boater") != null);
        try (var cached = Files.list(TestGame.gameDir().resolve("brisarix-cache/hats"))) {
            // Any cached file whose name starts with the hat id counts as kept.
            assertTrue(cached.anyMatch(file -> file.getFileName().toString().startsWith("straw_boater")), "kept on disk");
        }
    }

    @Test
    @Order(3)
    void anotherPlayersHatIsShownAsTheyChangeIt() throws Exception {
        game().backend.credit(ALEX.id(), 350);
        assertEquals(CommerceView.Result.PURCHASED, ALEX.buy("hat:top_hat_navy"));
        // Alex owns the hat but has not equipped it, so nothing is shown for him yet.
        assertNull(Headwear.service().worn(ALEX.id(), false));
        ALEX.send("PUT", "/v1/hats/equipped", "{\"hatId\":\"top_hat_navy\",\"expectedRevision\":0,\"requestId\":\""
                + UUID.randomUUID() + "\"}");
        // Alex's change reaches this client only by the service picking it up, so the test polls.
        until("Alex's hat", () -> "top_hat_navy".equals(Headwear.service().worn(ALEX.id(), false)));
    }

    @Test
    @Order(4)
    void aShieldBoughtInTheStoreIsEquippedOnTheServer() throws Exception {
        game().backend.credit(me(), 250);
        openFromHudEditor();
        click("Shields");
        inspect("Oak Ward");
        click("Purchase");
        until("the purchase", () -> drawn().contains("NEW COSMETIC UNLOCKED"));
        run("key ESCAPE");
        until("the shield to be equippable", () -> all("Equip").size() == 1);
        click("Equip");
        until("the server to have it", () -> !Player.me().state("shields").get("equipped").isJsonNull());
        JsonObject equipped = Player.me().state("shields").getAsJsonObject("equipped");
        // The server stores the bare product id, while the client looks the shield up under
        // "shield:oak-ward".
        assertEquals("oak-ward", equipped.get("productId").getAsString());
        until("the drawer to say so", () -> drawn().contains("Equipped"));
        assertTrue(ShieldEquipment.get().equipped("shield:oak-ward"));
    }

    @Test
    @Order(5)
    void anotherPlayersShieldIsDressedInTheirHand() throws Exception {
        game().backend.credit(ALEX.id(), 250);
        assertEquals(CommerceView.Result.PURCHASED, ALEX.buy("shield:oak-ward"));
        ALEX.send("PUT", "/v1/shields/equipped", "{\"productId\":\"oak-ward\",\"expectedRevision\":0,\"requestId\":\""
                + UUID.randomUUID() + "\"}");
        // Alex walks up, and the store's Refresh has the shield equipment read again (players nearby included).
        class_742 alex = new class_742(game().client.field_1687, new GameProfile(ALEX.id(), ALEX.name()));
        // A player entity for Alex is added to the world so there is someone to hold the shield.
        game().client.field_1687.addEntity(alex);
        openFromHudEditor();
        click(wallet());
        // Refresh makes the shield equipment read again, players nearby included, which is how
        // Alex's new shield is seen.
        click("Refresh");
        until("Alex's shield", () -> heldShield(alex) != null);
        assertInstanceOf(StoreShieldRenderer.class, heldShield(alex), "drawn with the shield he bought");
    }

    /** What ShieldItemModelMixin passes once vanilla filled a held shield's render state (one layer); the renderer it then has. */
    static Object heldShield(class_742 player) {
        class_10444 state = new class_10444();
        // One active layer is set before apply, as for a held shield whose state vanilla already
        // filled.
        state.brisarix$setActiveLayerCount(1);
        ShieldEquipment.apply(state, new class_1799(class_1802.field_8255), class_811.field_4321, player);
        // The first preview layer's special renderer, read through the accessor, is what apply
        // chose for this player.
        return ((ItemLayerRenderStateAccessor) state.brisarix$previewLayers()[0]).brisarix$specialRenderer();
    }
}
