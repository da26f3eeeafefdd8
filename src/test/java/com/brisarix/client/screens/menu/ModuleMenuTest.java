/*
 * Exercises the module menu through Player's launcher commands. It covers the category sidebar and
 * new-modules filter, search that applies on the next tick, favourites, tile toggles and pages,
 * the one-minute view memory, and saving on close. The menu remembers its last view between
 * openings, so most tests start with freshMenu, which leaves through Presets to clear that memory.
 * The last test drives AllTabScrollMemory directly with made-up nanosecond timestamps.
 */
package com.brisarix.client.screens.menu;

import static com.brisarix.client.screens.menu.Player.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.gui.AllTabScrollMemory;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.NewModules;
import com.brisarix.client.gui.component.ModuleTile;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleMenuTest {
    /** The menu as on a first opening: leaving it from Presets forgets the last view. */
    private static void freshMenu() {
        // The menu is opened, Presets is visited and Escape leaves; leaving from Presets drops the
        // remembered view, so the reopened menu starts at its defaults.
        menu();
        click("PRESETS");
        run("key ESCAPE");
        menu();
    }

    private static void search(String text) {
        click("Search");
        run("type " + text);
    }

    private static void clickToggle(ModuleTile tile) {
        // The toggle switch sits 40 right and 78 down from the tile's top-left, in layout units
        // that clickAt scales to pixels.
        clickAt(tile.method_46426() + 40, tile.method_46427() + 78);
    }

    private static void clickStar(ModuleTile tile) {
        // The star sits 12 units in from the tile's top-right corner.
        clickAt(tile.method_46426() + tile.method_25368() - 12, tile.method_46427() + 12);
    }

    /** Where a tile is, scrolled into view or not. */
    private static int tileTop(String module) {
        // All of the screen's children are searched, not only the visible ones, so a tile scrolled
        // out of view is still found; throws if the module has no tile.
        return screen().method_25396().stream().filter(c -> c instanceof ModuleTile t && t.method_25369().getString().equals(module))
                .map(c -> ((ModuleTile) c).method_46427()).findFirst().orElseThrow();
    }

    @Test
    void theSidebarShowsOneCategoryOrTheNewModules() {
        freshMenu();
        int all = tiles().size();
        click("HUD");
        List<String> hud = tiles();
        assertTrue(hud.contains("Keystrokes"));
        assertTrue(hud.size() < all);
        // Each name is passed as the message, so a misplaced module is named when the test fails.
        hud.forEach(name -> assertEquals(ModuleCategory.HUD, module(name).getCategory(), name));

        click("NEW MODULES");
        // The expected list uses the same NewModules.isNew rule with the client version, in
        // registry order, so the grid must keep that order.
        List<String> fresh = Brisarix.modules().getModules().stream()
                .filter(m -> NewModules.isNew(m, BrisarixClient.VERSION)).map(Module::getName).toList();
        assertEquals(fresh, tiles());
        click("ALL");
        assertEquals(all, tiles().size());
    }

    @Test
    void searchMatchesNamesAndDescriptionsOncePerTick() {
        freshMenu();
        search("LATENCY");
        // Before a tick the grid still shows the unfiltered tiles.
        assertTrue(tiles().size() > 1, "the grid follows the field at the next tick");
        run("tick");
        // Only Ping Display says "latency", in its description; case does not matter.
        assertEquals(List.of("Ping Display"), tiles());

        // Seven backspaces erase the seven letters of "LATENCY".
        for (int i = 0; i < 7; i++) run("key BACKSPACE");
        run("type zzz");
        run("tick");
        assertEquals(List.of(), tiles());
        assertTrue(drawn().contains("No modules found"));
    }

    @Test
    void theStarKeepsAFavouriteAndTheTopStarShowsOnlyFavourites() {
        freshMenu();
        search("latency");
        run("tick");
        clickStar(tile("Ping Display"));
        // With one favourite, the saved setting is just that module's name as a string.
        assertEquals("Ping Display", json(config("brisarix-client-settings.json")).get("Favourite Modules").getAsString());

        // The query is cleared so that only the Favourites filter decides the grid.
        for (int i = 0; i < 7; i++) run("key BACKSPACE");
        run("tick");
        click("Favourites");
        assertEquals(List.of("Ping Display"), tiles());
        // Unstarred in the favourites view, it leaves the grid at once.
        clickStar(tile("Ping Display"));
        assertEquals(List.of(), tiles());
        assertTrue(drawn().contains("No favourites yet"));
        assertEquals("", json(config("brisarix-client-settings.json")).get("Favourite Modules").getAsString());
        click("Favourites");
    }

    @Test
    void aTileSwitchesItsModuleAndOpensItsPage() {
        freshMenu();
        Module keystrokes = module("Keystrokes");
        boolean was = keystrokes.isEnabled();
        clickToggle(tile("Keystrokes"));
        assertEquals(!was, keystrokes.isEnabled());
        // savedModule reads the file, so a match proves the toggle wrote the config at once.
        assertEquals(!was, savedModule("Keystrokes").get("enabled").getAsBoolean(), "saved at once");
        clickToggle(tile("Keystrokes"));
        assertEquals(was, savedModule("Keystrokes").get("enabled").getAsBoolean());

        // The tile's body opens the page, which hides the sidebar and the grid.
        ModuleTile tile = tile("Keystrokes");
        // The point (width/2, 40) is in the tile's body, above the toggle at 78, so it opens the
        // page instead of switching the module.
        clickAt(tile.method_46426() + tile.method_25368() / 2.0, tile.method_46427() + 40);
        assertTrue(shows("< Back"));
        assertFalse(shows("ALL"));
        assertEquals(List.of(), tiles());
        assertTrue(drawn().contains("Keystrokes"));
        click("< Back");
        assertTrue(tiles().contains("Keystrokes"));
    }

    @Test
    void reopeningWithinAMinuteRestoresTheViewButNotPresets() {
        freshMenu();
        // The wheel over the grid scrolls it 24 units a notch; the scroll is kept too.
        int top = tileTop("Zoom");
        // Two notches down at 24 units each scroll the grid by 48, so every tile's top moves up
        // 48.
        run("scroll 250 150 -2");
        assertEquals(top - 48, tileTop("Zoom"));
        run("key ESCAPE");
        menu();
        assertEquals(top - 48, tileTop("Zoom"));

        click("HUD");
        search("display");
        run("tick");
        List<String> shown = tiles();
        // Opening Ping Display's page and then pressing Escape returns to the HUD editor with the
        // page still open in the remembered view.
        click(tile("Ping Display"));
        run("key ESCAPE");
        assertInstanceOf(HudEditorScreen.class, screen());

        menu();
        widget("< Back");
        assertTrue(drawn().contains("Ping Display"), "the open page comes back");
        click("< Back");
        assertEquals(shown, tiles(), "and the category and search behind it");
        assertEquals("display", ((net.minecraft.class_342) widget("Search")).method_1882());

        click("PRESETS");
        run("key ESCAPE");
        menu();
        // Leaving through Presets reset the view, so every module that isListedInMenu is shown
        // again.
        assertEquals(Brisarix.modules().getModules().stream().filter(Module::isListedInMenu).count(), tiles().size());
    }

    @Test
    void closingTheMenuSavesTheConfig() throws Exception {
        freshMenu();
        // Both config files are deleted so that their reappearance proves closing the menu writes
        // them.
        Files.delete(config("brisarix-client.json"));
        Files.delete(config("brisarix-client-settings.json"));
        click("X");
        assertInstanceOf(HudEditorScreen.class, screen());
        assertTrue(Files.exists(config("brisarix-client.json")));
        assertTrue(Files.exists(config("brisarix-client-settings.json")));
    }

    @Test
    void theViewMemoryExpiresAfterOneMinute() {
        AllTabScrollMemory memory = new AllTabScrollMemory();
        long saved = 1_000_000_000L;
        // Saved at t = 1,000,000,000 ns with an offset of 500.
        memory.save("HUD", "fps", 500, "Keystrokes", true, saved);
        // One nanosecond before EXPIRY_NANOS the view is still returned.
        AllTabScrollMemory.Snapshot fresh = memory.restore(saved + AllTabScrollMemory.EXPIRY_NANOS - 1);
        assertEquals("HUD", fresh.category());
        // clampedOffset(320) returns 320 for the saved 500, so the offset is capped at the limit
        // passed in.
        assertEquals(320, fresh.clampedOffset(320), "the offset is kept within the grid");
        assertNull(memory.restore(saved + AllTabScrollMemory.EXPIRY_NANOS), "exactly a minute is too late");
        // A restore at the original time is null too, so expiry clears the memory instead of only
        // hiding it.
        assertNull(memory.restore(saved), "and an expired view is gone for good");

        // Null text and a negative offset are stored; the restore turns the query into "" and
        // clamps the offset of −5 to 0 within 0..100.
        memory.save(null, null, -5, null, saved);
        assertEquals("", memory.restore(saved).query());
        assertEquals(0, memory.restore(saved, 100));
    }
}
