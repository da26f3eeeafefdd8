/*
 * One test drives the title screen's wardrobe: the title screen is swapped in as
 * TitleTakeover.swap does, the cape picker is opened by fixed coordinates, its Store tile leads to
 * the store where a cape is bought, and back at the title the picker equips it, checked on the
 * server and in CapeManager. The BeforeAll replaces the client's resource manager so the title
 * animation file is answered with JSON built here, giving the figure and camera fixed places that
 * the fixed click coordinates depend on.
 */
package com.brisarix.client.server.store;

import static com.brisarix.client.server.store.Store.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.cosmetics.cape.CapeManager;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleTakeover;
import com.brisarix.client.store.CommerceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wardrobe around the figure on the title screen, against the backend replacement. */
class WardrobeTest {
    @BeforeAll
    static void aTitleScene() {
        game();
        // As the title screen tests do: the first commit ships no title animation, so this scene stands the
        // figure at the origin with the camera five blocks in front of it.
        String idle = "{\"loop\": true, \"animation_length\": 2, \"bones\": {\"root\": {\"position\": [0, 0, 0]},"
                + " \"camera\": {\"position\": [0, 24, 80]}, \"target\": {\"position\": [0, 16, 0]}}}";
        StringBuilder json = new StringBuilder("{\"animations\": {");
        for (String clip : List.of("idle_enter", "idle_breathe", "idle_look", "idle_tower", "idle_stretch",
                "idle_menace", "idle_shift")) {
            // The opening "{\"animations\": {" is 16 characters, so the first clip gets no
            // separator and every later one gets ", ".
            json.append(json.length() > 16 ? ", " : "").append("\"animation.brisarix.title.").append(clip)
                    .append("\": ").append(idle);
        }
        String animations = json.append("}}").toString();
        // Only the title animation path is answered here; every other id falls through to the
        // interface's default.
        game().client.resourceManager = new class_3300() {
            @Override
            public BufferedReader openAsReader(class_2960 id) throws IOException {
                return id.method_12832().equals("animations/title.animation.json")
                        ? new BufferedReader(new StringReader(animations)) : class_3300.super.openAsReader(id);
            }
        };
    }

    @Test
    void theWardrobeLeadsToTheStoreAndWearsWhatWasBoughtThere() throws Exception {
        // What TitleScreenSwapMixin does as the game opens its title screen.
        game().client.method_1507(TitleTakeover.swap(game().client, new class_442()));
        assertInstanceOf(BrisarixTitleScreen.class, screen());
        until("the wallet in the corner", () -> drawn().contains("0 Arkoins"));
        openCapePicker();
        assertTrue(drawn().containsAll(List.of("None", "Store", "You don't own a cape yet")));

        // The picker's tiles are 40 px apart: None, then Store.
        game().backend.credit(me(), 450);
        // The backend is credited first so the later purchase succeeds; with no cape owned, the
        // point 261, 81 hits the second tile, Store.
        run("click 261 81");
        assertInstanceOf(CosmeticsScreen.class, screen());
        loaded();
        inspect("Ember Veil");
        click("Purchase");
        until("the purchase", () -> drawn().contains("NEW COSMETIC UNLOCKED"));
        run("key ESCAPE");
        // The first Escape closes the unlock notice, the second the drawer, and after settling the
        // third leaves the store.
        run("key ESCAPE");
        settle();
        run("key ESCAPE");
        assertInstanceOf(BrisarixTitleScreen.class, screen(), "the store goes back to the title screen");

        openCapePicker();
        until("the cape in the picker", () -> !drawn().contains("You don't own a cape yet"));
        // None, the owned cape, then Store.
        run("click 261 81");
        // Polls the server's equipped cape for the game's own account through CapesTest.equipped.
        until("the server to have it", () -> "ember_veil".equals(CapesTest.equipped(Player.me())));
        assertTrue(drawn().contains("Ember Veil"), "the card names the cape worn");
        assertEquals("ember_veil", CapeManager.get().getEquippedCape(me()).id());
    }

    /** A click on the figure (right of the menu column) opens the wardrobe; its cape card, left of the figure, the picker ("Cape"). */
    private static void openCapePicker() {
        if (!drawn().contains("CAPE")) {
            // The figure is clicked only when the wardrobe's cards are not drawn, then 500 ms of
            // real time pass.
            run("click 235 130");
            run("wait 500");
        }
        assertTrue(drawn().containsAll(List.of("CAPE", "HAT", "SHIELD")), "the wardrobe's cards");
        // The wardrobe keeps its picker open while the store is shown.
        if (drawn().contains("Cape")) return;
        run("click 157 100");
        run("wait 300");
    }
}
