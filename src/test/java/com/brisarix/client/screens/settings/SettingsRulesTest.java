/*
 * Checks the rules the settings pages rely on. Most are pure functions called with fixed numbers:
 * which page a module gets, scale levels, theme preset matching and contrast, the split between
 * pinned and scrolling regions, and popup placement. Three tests work the live menu through the
 * Menu helpers: wheel limits, a single open colour picker, and dropdown dismissal. Tests that
 * change shared settings put them back, in a finally block or with reset.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.panel;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchRow;
import com.brisarix.client.gui.component.OptionCycleButton;
import com.brisarix.client.gui.scale.ContainerScale;
import com.brisarix.client.gui.scale.GuiScaleLevels;
import com.brisarix.client.gui.settings.PanelLayout;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPages;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.gui.settings.pages.GenericModulePage;
import com.brisarix.client.gui.theme.ThemePresets;
import com.brisarix.client.gui.theme.ThemeSlot;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the pages rest on: which page a module gets, scale levels, presets, geometry, popups. */
class SettingsRulesTest {

    @BeforeAll
    static void start() {
        // Starts the game so the module registry and client settings exist before the pure tests
        // use them.
        TestGame.start();
    }

    @Test
    void eachModuleGetsItsOwnPageAndOnlyTheListedOnesTheGenericPage() {
        // A TreeSet makes the comparison ignore order and prints the names sorted if the test
        // fails.
        Set<String> generic = new TreeSet<>();
        for (Module module : Brisarix.modules().getModules()) {
            if (SettingsPages.forModule(module) instanceof GenericModulePage) generic.add(module.getName());
        }
        assertEquals(new TreeSet<>(List.of("Zoom", "Angle Display", "FPS Display", "Ping Display", "Toggle Sprint",
                "Mouse Tweaks", "Perspective", "Reach Display", "Totem Highlighter", "Nametags", "Alt Hider",
                "FullBright", "Motion Blur", "Capes")), generic);
        // A null module also gets the generic page.
        assertInstanceOf(GenericModulePage.class, SettingsPages.forModule(null));
    }

    @Test
    void scaleLevelsAreCappedByWhatTheWindowHolds() {
        // The results fit the smaller whole ratio of window to need: 1920/320 = 6 and 1080/240 =
        // 4.5 give 4. The 10x10 case shows the level never drops below 1.
        assertEquals(4, GuiScaleLevels.maxUsableLevel(1920, 1080, 320, 240));
        // This window: the menu needs 480x320 at 1x; containers need 320x240 and fit twice.
        assertEquals(1, GuiScaleLevels.maxUsableLevel(854, 480, 480, 320));
        assertEquals(2, ContainerScale.scaleFactor(6, 2, 854, 480));
        assertEquals(1, GuiScaleLevels.maxUsableLevel(10, 10, 320, 240));
        // Auto keeps the game's factor; a stored value is rounded into 0..6.
        assertEquals(3, GuiScaleLevels.scaleFactorFor(GuiScaleLevels.AUTO, 3, 4));
        assertEquals(4, GuiScaleLevels.scaleFactorFor(6, 2, 4));
        // 2.5 rounds up to 3, and values outside 0..6 clamp to the nearer end.
        assertEquals(3, GuiScaleLevels.level(2.5));
        assertEquals(0, GuiScaleLevels.level(-3));
        assertEquals(6, GuiScaleLevels.level(40));
        assertEquals("Auto", GuiScaleLevels.label(0));
        // 9 is clamped to 6 before the label is made.
        assertEquals("6x", GuiScaleLevels.label(9));
        // 1921 / 2 = 960.5, which comes back as 961.
        assertEquals(961, ContainerScale.scaledSize(1921, 2));
        // 480 scaled by 640/960 gives 320.
        assertEquals(320.0, ContainerScale.toScaled(480, 960, 640));
        assertFalse(ContainerScale.shouldScale(true, true, 2, 2));
    }

    @Test
    void aPresetMatchesOnlyWhileEveryColourIsItsOwn() {
        ClientSettings settings = Brisarix.clientSettings();
        try {
            ThemePresets.apply(ThemePresets.EMERALD, settings);
            assertSame(ThemePresets.EMERALD, ThemePresets.matching(settings));
            int[] palette = new int[ThemeSlot.COUNT];
            ThemePresets.read(settings, palette);
            // The last palette slot holds the preset's INACTIVE colour.
            assertEquals(ThemePresets.EMERALD.color(ThemeSlot.INACTIVE), palette[ThemeSlot.COUNT - 1]);
            // Alpha counts too.
            ColorSetting accent = settings.uiAccent();
            // Keeps the RGB and sets alpha to 0x80; this one change is enough to stop any preset
            // from matching.
            accent.setValue(accent.getValue() & 0x00FFFFFF | 0x80000000);
            assertNull(ThemePresets.matching(settings));
            // White on black gives the top ratio, 21. The second case gives 1.0 for the same RGB
            // with zero alpha, so alpha does not enter the contrast.
            assertEquals(21.0, ThemePresets.contrast(0xFFFFFFFF, 0xFF000000), 1e-9);
            assertEquals(1.0, ThemePresets.contrast(0xFF336699, 0x00336699), 1e-9);
        } finally {
            // Applies CRIMSON whether or not an assertion failed, so later tests do not see the
            // changed accent.
            ThemePresets.apply(ThemePresets.CRIMSON, settings);
        }
    }

    @Test
    void aPinnedRegionNeverSqueezesTheScrollingRowsBelowSixty() {
        PanelLayout tall = PanelLayout.of(new Rect(0, 0, 200, 200), 150);
        // The 150 units asked for are cut down so the scrolling rows keep their 60 at the bottom
        // (140 + 60 = 200).
        assertEquals(104, tall.pinned().height());
        assertEquals(new Rect(0, 140, 200, 60), tall.viewport());
        assertTrue(tall.bodyContains(50, 30));
        PanelLayout low = PanelLayout.of(new Rect(0, 0, 200, 90), 20);
        // In a 90-high area a 20-unit pinned region is dropped, and the viewport starts at y 30.
        assertFalse(low.hasPinned());
        assertEquals(30, low.viewport().y());
    }

    @Test
    void aPopupOpensBelowItsAnchorUnlessThereIsNoRoom() {
        Rect viewport = new Rect(0, 0, 100, 100);
        // Below the anchor: 20 + 2 = 22. In the second case the popup would reach 92 + 30, past
        // 100, so it goes above the anchor: 80 - 30 - 2 = 48.
        assertEquals(22, SettingsUi.popupY(viewport, 10, 20, 30));
        assertEquals(48, SettingsUi.popupY(viewport, 80, 90, 30));
        // Taller than the viewport: pinned to its top.
        assertEquals(0, SettingsUi.popupY(viewport, 40, 50, 140));
    }

    @Test
    void theWheelStopsAtEitherEndOfAPage() throws Exception {
        openPage("Title Tweaks");
        // 30 notches in either direction are more than the page's length, so the scroll must stop
        // exactly at its maximum, then at 0.
        for (int i = 0; i < 30; i++) Menu.wheel(-1);
        Menu.frame();
        assertTrue(panel().maxSettingsScroll() > 0);
        assertEquals(panel().maxSettingsScroll(), panel().settingsScroll());
        for (int i = 0; i < 30; i++) Menu.wheel(1);
        Menu.frame();
        assertEquals(0.0, panel().settingsScroll());
    }

    @Test
    void oneColourPickerIsOpenAtATimeAndSwitchingSavesTheFirst() throws Exception {
        Module keystrokes = openPage("Keystrokes");
        ColorSetting active = Menu.setting(keystrokes, "Active Color");
        click(row(ColorSwatchRow.class, "Active Color"));
        ColorPickerWidget picker = all(ColorPickerWidget.class).getFirst();
        // Clicks a fixed point inside the picker to change the colour; the value read next is
        // whatever that click chose.
        clickAt(picker.method_46426() + picker.method_25368() / 3, picker.method_46427() + 54 + 3 + 4);
        int picked = active.getValue();
        // The second swatch: the first picker's colour is saved as it closes.
        click(row(ColorSwatchRow.class, "Idle Color"));
        // Counts hidden widgets too, so exactly one picker exists, not merely one visible.
        assertEquals(1, Menu.widgets().stream().filter(ColorPickerWidget.class::isInstance).count());
        assertEquals(picked, saved("Keystrokes", "Active Color").getAsInt());
        // Clicking the row of the open swatch again closes its picker.
        click(row(ColorSwatchRow.class, "Idle Color"));
        assertTrue(all(ColorPickerWidget.class).isEmpty());
        // Resets the colour so later tests start from the setting's own reset value.
        active.reset();
    }

    @Test
    void aDropdownClosesOnEscapeOrAMissWithoutChoosing() throws Exception {
        Module perspective = openPage("Perspective");
        OptionCycleButton option = all(OptionCycleButton.class).getFirst();
        // The page's first setting is the option behind its first OptionCycleButton.
        OptionSetting setting = (OptionSetting) perspective.getSettings().getFirst();
        String value = setting.getValue();
        click(option);
        assertTrue(option.isPopupVisible());
        // Esc closes only the popup; the menu stays open, as the next check shows.
        game.command("key ESCAPE");
        assertFalse(option.isPopupVisible());
        assertInstanceOf(ClientScreen.class, game.client.field_1755);
        click(option);
        // Clicks 2 units inside the panel area's bottom-left corner, away from the popup, so it
        // counts as a miss.
        clickAt(panel().area().x() + 2, panel().area().y() + panel().area().height() - 2);
        assertFalse(option.isPopupVisible());
        assertEquals(value, setting.getValue());
    }
}
