/*
 * Tests the HUD modules' own pages, whose rows change with tabs, modes and toggles. Each test
 * opens a page with openPage and drives chips, tabs, switches and buttons through the Menu
 * helpers. It then checks the module's state, the saved settings, and the rows now laid out, which
 * rowNames() reads from the page's LabelRows. pageRows() narrows that list to the rows after
 * Keybind, so a test can assert that a tab holds nothing but one row. Keystrokes geometry is read
 * through reflection from the page's own layout method and fields, so clicks land where the page
 * drew each key. Several tests put a mode, tab or switch back before they end.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.chip;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.drawn;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.labels;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.page;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.saved;
import static com.brisarix.client.screens.settings.Menu.setting;
import static com.brisarix.client.screens.settings.Menu.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.MouseModel;
import com.brisarix.client.gui.component.OptionCycleButton;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.LabelRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.modules.hud.ArmorHudModule;
import com.brisarix.client.modules.hud.DirectionModule;
import com.brisarix.client.modules.hud.EffectInfoModule;
import com.brisarix.client.modules.hud.HeartOverlayModule;
import com.brisarix.client.modules.hud.KeystrokesModule;
import com.brisarix.client.modules.hud.SaturationModule;
import com.brisarix.client.modules.hud.TotemPopCounterModule;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The HUD modules' own pages. */
class HudPagesTest {

    private static List<String> rowNames() {
        return labels().stream().map(LabelRow::name).toList();
    }

    /** The rows under the module's Enabled and Keybind rows. */
    private static List<String> pageRows() {
        List<String> names = rowNames();
        // indexOf returns -1 when no Keybind row is laid out, and the list then starts at the
        // first row.
        return names.subList(names.indexOf("Keybind") + 1, names.size());
    }

    /** Where the Keystrokes page drew a key, from its own layout. */
    private static KeyboardLayout.KeyRect keyRect(int code) throws Exception {
        Object page = page();
        // getDeclaredMethod looks only on the page's own class, and setAccessible lets invoke call
        // the method whatever its access.
        Method rect = page.getClass().getDeclaredMethod("keyboardKeyRect", KeystrokesModule.KeyChoice.class);
        rect.setAccessible(true);
        // The KeyChoice whose code matches; orElseThrow fails the test if the keyboard offers no
        // such key.
        KeystrokesModule.KeyChoice choice = KeystrokesModule.getKeyChoices().stream()
                .filter(c -> c.code() == code).findFirst().orElseThrow();
        return (KeyboardLayout.KeyRect) rect.invoke(page, choice);
    }

    @Test
    void keystrokesPicksKeysAndMouseButtonsOffTheKeyboard() throws Exception {
        KeystrokesModule keys = (KeystrokesModule) openPage("Keystrokes");
        // The key code the test toggles; it must be among KeystrokesModule.getKeyChoices() and
        // start unselected.
        int q = 81;
        assertFalse(keys.isKeySelected(q));
        KeyboardLayout.KeyRect rect = keyRect(q);
        // The click lands in the middle of the key's own rectangle.
        clickAt(rect.x() + rect.width() / 2, rect.y() + rect.height() / 2);
        assertTrue(keys.isKeySelected(q));
        // Selected Keys is saved as a single string, so the check only looks for the code's digits
        // in it.
        assertTrue(saved("Keystrokes", "Selected Keys").getAsString().contains(String.valueOf(q)));
        // The mouse model under the key rows, scrolled into the panel: its left button is mouse
        // button 0.
        Rect board = (Rect) Menu.get(page(), "keyboardBounds");
        // The wheel turns -5 over the middle of the keyboard bounds, and the mouse model's bounds
        // are read only after that scroll.
        Menu.wheelAt(board.x() + board.width() / 2, board.y() + board.height() / 2, -5);
        Rect mouse = (Rect) Menu.get(page(), "mouseModelBounds");
        // Mouse buttons are encoded into key codes by KeybindManager.encodeMouseButton, so
        // isKeySelected answers for them as well.
        int lmb = KeybindManager.encodeMouseButton(0);
        // The left button may start selected or not, so the test only checks that it flips.
        boolean before = keys.isKeySelected(lmb);
        // MouseModel.regions splits the model's bounds into per-button regions, and the click
        // lands in the middle of LMB's.
        MouseModel.Region left = MouseModel.regions(mouse.x(), mouse.y(), mouse.width(), mouse.height()).get(MouseModel.Button.LMB);
        clickAt(left.x() + left.width() / 2, left.y() + left.height() / 2);
        assertEquals(!before, keys.isKeySelected(lmb));
        click(button("Clear All"));
        // Clear All empties the displayed codes; Select All then shows one code per KeyChoice.
        assertTrue(keys.getDisplayedKeyCodes().isEmpty());
        click(button("Select All"));
        assertEquals(KeystrokesModule.getKeyChoices().size(), keys.getDisplayedKeyCodes().size());
        // Reset Layout Defaults leaves the test key unselected again.
        click(button("Reset Layout Defaults"));
        assertFalse(keys.isKeySelected(q));
    }

    @Test
    void keystrokesOffersTheCpsPlaceOnlyForLegacyKeys() throws Exception {
        KeystrokesModule keys = (KeystrokesModule) openPage("Keystrokes");
        // The first OptionCycleButton is the style dropdown; the click one 16-unit line below the
        // button picks the list's second entry, Legacy Keys.
        OptionCycleButton style = all(OptionCycleButton.class).getFirst();
        click(style);
        clickAt(style.method_46426() + 8, style.method_46427() + style.method_25364() + 16 + 8);
        assertEquals("Legacy Keys", keys.getMouseDisplayStyle());
        assertEquals("Legacy Keys", saved("Keystrokes", "Mouse Display Style").getAsString());
        // With Legacy Keys chosen, a second OptionCycleButton appears on the page.
        assertEquals(2, Menu.widgets().stream().filter(OptionCycleButton.class::isInstance).count());
        click(row(ToggleSwitch.class, "Show Right Click CPS"));
        // The switch starts on, so one click must turn right-click CPS off and save false.
        assertFalse(keys.isRightCpsShown());
        assertFalse(saved("Keystrokes", "Show Right Click CPS").getAsBoolean());
    }

    @Test
    void armorHudTabsAndTheirDependentRows() throws Exception {
        ArmorHudModule armor = (ArmorHudModule) openPage("Armor Durability");
        // The armour HUD starts anchored to the hotbar, whose layout has a Side row and no Spacing
        // row.
        assertTrue(armor.isHotbarAnchored());
        assertTrue(rowNames().contains("Side"));
        assertFalse(rowNames().contains("Spacing"));
        chip(row(ChipRow.class, "Mode"), "Free");
        assertEquals("Free HUD Layout", Menu.<OptionSetting>setting(armor, "Layout Mode").getValue());
        assertEquals("Free HUD Layout", saved("Armor Durability", "Layout Mode").getAsString());
        // The mode lays the tab out again: no side for a free row, but spacing and size.
        assertFalse(rowNames().contains("Side"));
        assertTrue(rowNames().containsAll(List.of("Spacing", "Size")));
        // Tab 4 holds the warning rows; once Warning is off, it is the only row left under
        // Keybind.
        tab(4);
        assertTrue(rowNames().containsAll(List.of("Warning", "Bob", "Below", "Below %")));
        click(row(ToggleSwitch.class, "Warning"));
        assertFalse(armor.isWarningShown());
        assertEquals(List.of("Warning"), pageRows());
        // Warning is turned back on and the Hotbar mode chosen again, so the module ends with the
        // settings it began with.
        click(row(ToggleSwitch.class, "Warning"));
        tab(0);
        chip(row(ChipRow.class, "Mode"), "Hotbar");
    }

    @Test
    void directionsBackgroundToggleBringsItsColourRow() throws Exception {
        DirectionModule direction = (DirectionModule) openPage("Direction");
        // The toggle is matched on both label and class, since a row named Background is laid out
        // only while the background is on.
        IconToggle background = (IconToggle) Menu.find(w -> Menu.label(w).equals("Background") && w instanceof IconToggle);
        boolean on = direction.showBackground();
        assertEquals(on, rowNames().contains("Background"));
        click(background);
        assertEquals(!on, direction.showBackground());
        assertEquals(!on, rowNames().contains("Background"));
        // The saved key is the setting's own name, taken from backgroundSetting(), not the
        // toggle's label.
        assertEquals(!on, saved("Direction", direction.backgroundSetting().getName()).getAsBoolean());
        boolean degrees = direction.degreesSetting().getValue();
        click(Menu.find(w -> Menu.label(w).equals("Degrees") && w instanceof IconToggle));
        assertEquals(!degrees, direction.degreesSetting().getValue());
    }

    @Test
    void titleTweaksListsItsRowsUnderTwoSections() throws Exception {
        openPage("Title Tweaks");
        List<String> names = rowNames();
        // Section headers appear as rows too: each setting must fall after its own header and
        // before the next one.
        int appearance = names.indexOf("Title Appearance");
        int lifecycle = names.indexOf("Lifecycle");
        assertTrue(appearance >= 0 && appearance < names.indexOf("Disable Titles"));
        assertTrue(names.indexOf("Remove Text Shadow") < lifecycle);
        assertTrue(lifecycle < names.indexOf("Clear Titles on Disconnect"));
        click(row(ToggleSwitch.class, "Clear Titles on Disconnect"));
        // The switch starts on, so one click saves false.
        assertFalse(saved("Title Tweaks", "Clear Titles on Disconnect").getAsBoolean());
    }

    @Test
    void totemPopCounterClearsEnemyCountsFromItsEnemyTab() throws Exception {
        TotemPopCounterModule totems = (TotemPopCounterModule) openPage("Totem Pop Counter");
        // A new player with a random UUID starts with no pops; recordObservedPop then counts one
        // pop for it.
        class_1657 enemy = new class_1657(game.client.field_1687, new GameProfile(UUID.randomUUID(), "Enemy"));
        totems.recordObservedPop(enemy);
        assertEquals(1, totems.getEnemyPops(enemy.method_5667()));
        tab(3);
        // The button on tab 3 clears the enemy counts, read back by UUID.
        click(button("Reset enemy counts"));
        assertEquals(0, totems.getEnemyPops(enemy.method_5667()));
        tab(0);
        // The Count switch writes Show Remaining Totems; turned off, it hides the Position row,
        // and turned on again it brings back Position and Color.
        click(row(ToggleSwitch.class, "Count"));
        assertFalse(Menu.<BooleanSetting>setting(totems, "Show Remaining Totems").getValue());
        assertFalse(rowNames().contains("Position"));
        click(row(ToggleSwitch.class, "Count"));
        assertTrue(rowNames().containsAll(List.of("Position", "Color")));
    }

    @Test
    void customTextAddsTypesDeletesAndUndoes() throws Exception {
        CustomTextModule texts = (CustomTextModule) openPage("Custom Text");
        int before = texts.getInstances().size();
        // No Keybind text is drawn on this page.
        assertFalse(drawn().contains("Keybind"));
        click(button("+ Add Text"));
        // The instance count is read only after one tick.
        game.tick(1);
        assertEquals(before + 1, texts.getInstances().size());
        // The new card's field has the focus: typing goes straight into the text.
        game.type(", hello");
        game.command("key ENTER");
        // The typed text follows the card's starting text, and ENTER ends the edit.
        assertEquals("Brisarix, hello", texts.getInstances().getLast().getText());
        // Custom texts are saved to their own JSON array file, one object per instance, and the
        // newest is expected last.
        JsonArray file = JsonParser.parseString(Files.readString(
                Menu.configDir().resolve("brisarix-client-customtext.json"))).getAsJsonArray();
        assertEquals("Brisarix, hello", file.get(file.size() - 1).getAsJsonObject().get("text").getAsString());
        // reduce keeps the last Delete widget in list order, which the test takes to be the new
        // card's.
        class_339 trash = all(class_339.class).stream().filter(w -> Menu.label(w).equals("Delete")).reduce((a, b) -> b).orElseThrow();
        click(trash);
        assertEquals(before, texts.getInstances().size());
        // Undo must bring the instance back at the end with its text, and a text field showing
        // that text again.
        click(button("Undo"));
        assertEquals("Brisarix, hello", texts.getInstances().getLast().getText());
        assertEquals(before + 1, texts.getInstances().size());
        assertTrue(Menu.widgets().stream().anyMatch(w -> w instanceof class_342 f && f.method_1882().equals("Brisarix, hello")));
    }

    @Test
    void effectInfoFlashSettingsFollowTheLowTab() throws Exception {
        EffectInfoModule effects = (EffectInfoModule) openPage("Effect Info");
        // Tab 3 holds the flash rows for low effects.
        tab(3);
        assertTrue(rowNames().containsAll(List.of("Flash", "Warn at", "Warn color")));
        click(row(ToggleSwitch.class, "Flash"));
        assertFalse(Menu.<BooleanSetting>setting(effects, "Flash When Low").getValue());
        assertFalse(saved("Effect Info", "Flash When Low").getAsBoolean());
        // With Flash off, only its own switch is left under Keybind.
        assertEquals(List.of("Flash"), pageRows());
        click(row(ToggleSwitch.class, "Flash"));
        tab(1);
        chip(row(ChipRow.class, "Place"), "Top");
        // The Place chip on tab 1 writes the setting saved as Bar Position.
        assertEquals("Top", saved("Effect Info", "Bar Position").getAsString());
        tab(0);
    }

    @Test
    void saturationShowsTheBarColourOnlyWithTheExhaustionBar() throws Exception {
        SaturationModule saturation = (SaturationModule) openPage("Saturation");
        boolean bar = saturation.exhaustionBar().getValue();
        click(row(ToggleSwitch.class, "Exhaustion"));
        assertEquals(!bar, saturation.exhaustionBar().getValue());
        // The Bar color row is laid out exactly when the exhaustion bar is on, checked in both
        // states.
        assertEquals(!bar, rowNames().contains("Bar color"));
        click(row(ToggleSwitch.class, "Exhaustion"));
        assertEquals(bar, rowNames().contains("Bar color"));
        // Clicking the Saturation swatch must open a colour picker on this page.
        click(row(SwatchRow.class, "Saturation"));
        assertFalse(all(ColorPickerWidget.class).isEmpty());
    }

    @Test
    void heartOverlaysPreviewChipLeavesTheModuleAlone() throws Exception {
        HeartOverlayModule hearts = (HeartOverlayModule) openPage("Heart Overlay");
        boolean enabled = hearts.isEnabled();
        ChipRow view = all(ChipRow.class).getFirst();
        // The chip is set against the module's state; it changes only the page's viewOverride
        // field, read through Menu.get, and leaves isEnabled as it was.
        chip(view, enabled ? "Off" : "On");
        assertEquals(enabled, hearts.isEnabled());
        assertEquals(!enabled, (boolean) Menu.get(page(), "viewOverride"));
        BooleanSetting number = setting(hearts, "Health Number");
        boolean shown = number.getValue();
        click(Menu.find(w -> Menu.label(w).equals("Number") && w instanceof IconToggle));
        assertEquals(!shown, number.getValue());
        assertEquals(!shown, saved("Heart Overlay", "Health Number").getAsBoolean());
        // The row labelled Size writes the setting named Scale, so the far-right slide saves
        // Scale's maximum.
        SettingSlider size = row(SettingSlider.class, "Size");
        Menu.slideTo(size, 1.0);
        assertEquals(Menu.<DoubleSetting>setting(hearts, "Scale").getMax(),
                saved("Heart Overlay", "Scale").getAsDouble());
    }
}
