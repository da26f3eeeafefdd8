/*
 * Tests the Client Settings section of the menu, reached from the sidebar, and its Cosmetics,
 * Colors / Theme and Performance pages. Each test opens a page through the shared Menu helpers,
 * acts on a row or widget, and then checks two things. It reads the live value from
 * Brisarix.clientSettings() or the module, and the value read back from the saved config, so a
 * change that reaches memory but not the file fails. subPage() is the common entry point: it opens
 * Client Settings and clicks the nav tile whose label matches. The tests assume some starting
 * values, such as entity culling off and a default accent equal to the Crimson preset's.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.chip;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.clientConfig;
import static com.brisarix.client.screens.settings.Menu.drawn;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.panel;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.savedModule;
import static com.brisarix.client.screens.settings.Menu.sidebar;
import static com.brisarix.client.screens.settings.Menu.slideTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.cosmetics.cape.ui.CapesModule;
import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ScaleLevelSlider;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.SettingsNavTile;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.theme.ThemePresets;
import com.brisarix.client.gui.theme.ThemeSlot;
import com.brisarix.client.modules.render.PerformanceSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Client Settings, from the sidebar, and its Cosmetics, Colors / Theme and Performance pages. */
class ClientSettingsPagesTest {

    private static void subPage(String tile) throws Exception {
        sidebar("CLIENT SETTINGS");
        // Matches the tile on its exact label; orElseThrow fails the test when no tile carries
        // that name.
        click(all(SettingsNavTile.class).stream().filter(t -> Menu.label(t).equals(tile)).findFirst().orElseThrow());
    }

    @Test
    void eachTileOpensItsPageAndSettingsLeadsBack() throws Exception {
        for (String tile : List.of("Cosmetics", "Colors / Theme", "Performance")) {
            subPage(tile);
            List<String> text = drawn();
            assertTrue(text.contains(tile), tile);
            // Menu Key is a row of the main Client Settings page, so its absence shows the
            // sub-page replaced it, and its return after < Settings shows the way back works.
            assertFalse(text.contains("Menu Key"), tile);
            click(button("< Settings"));
            assertTrue(drawn().containsAll(List.of("Client Settings", "Menu Key")), tile);
        }
    }

    @Test
    void aClientSettingsRowIsSavedToItsOwnFile() throws Exception {
        sidebar("CLIENT SETTINGS");
        // The value is read first and the test only checks that it flips, so it passes whichever
        // way the setting started.
        boolean before = Brisarix.clientSettings().showClientBadges().getValue();
        click(row(ToggleSwitch.class, "Show Client Badges"));
        assertEquals(!before, Brisarix.clientSettings().showClientBadges().getValue());
        // Client settings are read back through clientConfig(), a file of their own, not through a
        // module's saved entry.
        assertEquals(!before, clientConfig().get("Show Client Badges").getAsBoolean());
    }

    @Test
    void theMenuScaleSliderRescalesTheMenuOnceReleased() throws Exception {
        sidebar("CLIENT SETTINGS");
        // The scale before the click is the Auto scale, kept so the reset can be checked against
        // it.
        double before = panel().menuScale();
        ScaleLevelSlider slider = all(ScaleLevelSlider.class).getFirst();
        // The notch for 1x, a sixth along the track; larger factors need a larger window than
        // this one, so a click further right lands on 1x too.
        click(slider, slider.method_25368() - 8, 8);
        assertEquals(1.0, Brisarix.clientSettings().menuScaleLevel().getValue());
        assertEquals(1.0, clientConfig().get("Menu Scale Level").getAsDouble());
        // The rescale is read only after a tick, so the click and its release have both gone
        // through.
        game.tick(1);
        // 1x asks for half of the game's GUI scale 2; Auto had shrunk the menu to fit.
        assertEquals(0.5, panel().menuScale());
        // Without this check a window where Auto also gave 0.5 would let the test pass with no
        // rescale at all.
        assertNotEquals(before, panel().menuScale());
        assertTrue(drawn().contains("Menu Scale: 1x"));
        // The reset is the ↺ widget whose method_46427 matches the scale slider's; after a tick
        // the menu returns to the Auto scale seen at the start.
        click(Menu.find(w -> Menu.label(w).equals("↺") && w.method_46427() == all(ScaleLevelSlider.class).getFirst().method_46427()));
        game.tick(1);
        assertEquals(before, panel().menuScale());
    }

    @Test
    void cosmeticsTurnsCapesTheirPhysicsAndShadersOnAndOff() throws Exception {
        subPage("Cosmetics");
        CapesModule capes = (CapesModule) Menu.module("Capes");
        // Capes may start shown or hidden, so the button is picked by the current label and must
        // show the opposite label after the click.
        boolean shown = capes.isEnabled();
        click(button(shown ? "Show capes: on" : "Show capes: off"));
        assertEquals(!shown, capes.isEnabled());
        assertEquals(!shown, savedModule("Capes").get("enabled").getAsBoolean());
        assertTrue(drawn().contains(shown ? "Show capes: off" : "Show capes: on"));
        // Physics and shaders are expected on at the start; each button is clicked by its on
        // label, and both must then read off in the module, in its saved settings and on screen.
        click(button("Cape physics: on"));
        assertFalse(capes.getPhysicsMode().isSimulated());
        assertFalse(Menu.saved("Capes", "Cape Physics").getAsBoolean());
        click(button("Cosmetic shaders: on"));
        assertFalse(capes.isCosmeticShaders());
        assertFalse(Menu.saved("Capes", "Cosmetic Shaders").getAsBoolean());
        assertTrue(drawn().containsAll(List.of("Cape physics: off", "Cosmetic shaders: off")));
    }

    @Test
    void aThemePresetRecoloursEveryRoleAtOnce() throws Exception {
        subPage("Colors / Theme");
        ClientSettings settings = Brisarix.clientSettings();
        // The first ChipRow on the page is the preset row.
        chip(all(ChipRow.class).getFirst(), "Midnight");
        // Every ThemeSlot must take the preset's colour at once, not only the accent; slot.label()
        // names the slot that failed.
        for (ThemeSlot slot : ThemeSlot.values()) {
            assertEquals(ThemePresets.MIDNIGHT.color(slot), slot.setting(settings).getValue(), slot.label());
        }
        // Theme.ACCENT is checked alongside the setting and the file, so the preset must reach the
        // drawing colour too.
        assertEquals(ThemePresets.MIDNIGHT.color(ThemeSlot.ACCENT), Theme.ACCENT);
        assertEquals(ThemePresets.MIDNIGHT.color(ThemeSlot.ACCENT), clientConfig().get("UI Accent Color").getAsInt());
        // A second preset checks that the accent switches again after the first.
        chip(all(ChipRow.class).getFirst(), "Crimson");
        assertEquals(ThemePresets.CRIMSON.color(ThemeSlot.ACCENT), Theme.ACCENT);
    }

    @Test
    void aThemeColourPickedForOneRoleIsWornOnceThePickerCloses() throws Exception {
        subPage("Colors / Theme");
        ClientSettings settings = Brisarix.clientSettings();
        // Clicking the Accent swatch opens a ColorPickerWidget for that role.
        click(row(SwatchRow.class, "Accent"));
        ColorPickerWidget picker = all(ColorPickerWidget.class).getFirst();
        // Half-way along the hue strip under the saturation/value plane.
        clickAt(picker.method_46426() + picker.method_25368() / 2, picker.method_46427() + 54 + 3 + 4);
        // The setting already holds the pick while the picker is still open.
        int accent = settings.uiAccent().getValue();
        assertNotEquals(ThemePresets.CRIMSON.color(ThemeSlot.ACCENT), accent);
        // A hand-picked colour matches no preset, so ThemePresets.matching returns null.
        assertEquals(null, ThemePresets.matching(settings));
        // A click near the top of the panel area, outside the picker, closes it; only then must
        // Theme.ACCENT and the file show the pick.
        clickAt(picker.method_46426() + 4, panel().area().y() + 4);
        assertEquals(accent, Theme.ACCENT);
        assertEquals(accent, clientConfig().get("UI Accent Color").getAsInt());
        int rowY = row(SwatchRow.class, "Accent").method_46427();
        // The row's ↺, matched on the row's method_46427, restores the default accent, which
        // equals Crimson's.
        click(Menu.find(w -> Menu.label(w).equals("↺") && w.method_46427() == rowY));
        assertEquals(ThemePresets.CRIMSON.color(ThemeSlot.ACCENT), Theme.ACCENT);
    }

    @Test
    void performanceSlidersShowOnlyWhileTheirGroupIsOn() throws Exception {
        subPage("Performance");
        PerformanceSettings performance = Brisarix.clientSettings().performance();
        // Entity culling starts off, so no value text beginning with 128 blocks is drawn.
        assertFalse(performance.entityCulling().getValue());
        assertFalse(drawn().stream().anyMatch(t -> t.startsWith("128 blocks")));
        click(row(ToggleSwitch.class, "Entity Culling"));
        assertTrue(performance.entityCulling().getValue());
        assertTrue(clientConfig().get("Entity Culling").getAsBoolean());
        SettingSlider distance = row(SettingSlider.class, "Entity Distance");
        // The far-left end of the Entity Distance slider gives 16, both live and saved.
        slideTo(distance, 0.0);
        assertEquals(16.0, performance.entityDistance().getValue());
        assertEquals(16.0, clientConfig().get("Entity Distance").getAsDouble());
        click(row(ToggleSwitch.class, "Entity Culling"));
        // Turning culling off again removes the distance row from the layout, not just its value
        // text.
        assertFalse(Menu.labels().stream().anyMatch(l -> l.name().equals("Entity Distance")));
    }
}
