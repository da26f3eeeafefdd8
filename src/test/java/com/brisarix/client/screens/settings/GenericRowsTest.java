/*
 * Checks the generic rows that module pages are built from, and the page chrome above them. It
 * covers the Enabled switch, Back, switch, slider, colour, text, option and angle rows, a row's
 * reset button and the reset-all button. Each test opens a module page with Menu.openPage and acts
 * on a row found by class and label. It then checks both the live setting and what saved() or
 * savedModule() reads back. That pins down when each row type saves: at once, when the slider is
 * released, when the picker closes, or when the menu closes.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.drawn;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.saved;
import static com.brisarix.client.screens.settings.Menu.savedModule;
import static com.brisarix.client.screens.settings.Menu.setting;
import static com.brisarix.client.screens.settings.Menu.slideTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.AngleSetting;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.component.AngleDialWidget;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchRow;
import com.brisarix.client.gui.component.ModuleTile;
import com.brisarix.client.gui.component.OptionCycleButton;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.ToggleSwitch;

import java.awt.Color;

import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The rows every module page is made of, and the page chrome above them. */
class GenericRowsTest {

    @Test
    void theEnabledSwitchTurnsTheModuleOnAndSaves() throws Exception {
        Module reach = openPage("Reach Display");
        // Reach Display starts disabled, so the first click must turn it on.
        assertFalse(reach.isEnabled());
        click(row(ToggleSwitch.class, "Enabled"));
        assertTrue(reach.isEnabled());
        assertTrue(savedModule("Reach Display").get("enabled").getAsBoolean());
        click(row(ToggleSwitch.class, "Enabled"));
        // The second click checks that the saved flag goes back to false as well.
        assertFalse(savedModule("Reach Display").get("enabled").getAsBoolean());
    }

    @Test
    void backLeavesThePageForTheGrid() throws Exception {
        openPage("Reach Display");
        click(button("< Back"));
        assertTrue(all(ModuleTile.class).stream().anyMatch(t -> Menu.label(t).equals("Reach Display")));
        // Reset Module Defaults belongs to the page, so its absence shows the page has closed as
        // well as the tile being back.
        assertFalse(drawn().contains("Reset Module Defaults"));
    }

    @Test
    void aSwitchRowFlipsItsSettingAndSaves() throws Exception {
        Module reach = openPage("Reach Display");
        BooleanSetting labels = setting(reach, "Show Reach Labels");
        // The test only checks for a flip, so it holds whichever way the setting started.
        boolean before = labels.getValue();
        click(row(ToggleSwitch.class, "Show Reach Labels"));
        assertEquals(!before, labels.getValue());
        assertEquals(!before, saved("Reach Display", "Show Reach Labels").getAsBoolean());
    }

    @Test
    void aSliderRowSnapsToItsStepAndSavesOnRelease() throws Exception {
        Module reach = openPage("Reach Display");
        DoubleSetting duration = setting(reach, "Display Duration");
        SettingSlider slider = (SettingSlider) Menu.reveal(w -> w instanceof SettingSlider);
        // Sliding to the right end must give and save the setting's maximum.
        slideTo(slider, 1.0);
        assertEquals(duration.getMax(), duration.getValue());
        assertEquals(duration.getMax(), saved("Reach Display", "Display Duration").getAsDouble());
        // Each slide fetches the slider again through Menu.reveal rather than reusing the earlier
        // reference.
        slideTo(Menu.reveal(w -> w instanceof SettingSlider), 0.37);
        double value = duration.getValue();
        // steps counts step widths from the minimum and must come out whole; e.g. min 1, step 0.5
        // and value 2.5 give 3.
        double steps = (value - duration.getMin()) / duration.getStep();
        assertEquals(Math.rint(steps), steps, 1e-9, value + " is off the step");
        // The saved value equals the snapped value, so snapping happens before the value is saved.
        assertEquals(value, saved("Reach Display", "Display Duration").getAsDouble());
        // The slider's label ends with the value formatted by %.1f in the default locale, e.g. 2.5
        // shows as 2.5.
        assertTrue(Menu.label(Menu.reveal(w -> w instanceof SettingSlider)).endsWith(String.format("%.1f", value)));
    }

    @Test
    void aColourRowOpensThePickerWhosePicksAreSavedWhenItCloses() throws Exception {
        Module reach = openPage("Reach Display");
        ColorSetting colour = setting(reach, "Own Reach Color");
        int before = colour.getValue();
        click(row(ColorSwatchRow.class, "Own Reach Color"));
        ColorPickerWidget picker = all(ColorPickerWidget.class).getFirst();
        // The hue strip under the saturation/value plane: two thirds along is blue.
        int hueY = picker.method_46427() + 54 + 3 + 4;
        clickAt(picker.method_46426() + picker.method_25368() * 2 / 3, hueY);
        int picked = colour.getValue();
        assertNotEquals(before, picked);
        // Color.RGBtoHSB returns hue in 0..1, so 2/3 within 0.02 checks the blue pick; >>> 24
        // reads the top byte without sign, and a hue pick must leave that alpha unchanged.
        float[] hsb = Color.RGBtoHSB(picked >> 16 & 0xFF, picked >> 8 & 0xFF, picked & 0xFF, null);
        assertEquals(2 / 3.0, hsb[0], 0.02);
        assertEquals(before >>> 24, picked >>> 24);
        // The opacity strip below it, at the far left, makes it see-through.
        clickAt(picker.method_46426(), hueY + 8 + 3);
        // After the click at the opacity strip's left end, the alpha byte is 0.
        assertEquals(0, colour.getValue() >>> 24);
        // A click elsewhere closes the picker and saves.
        clickAt(picker.method_46426() + 4, Menu.panel().area().y() + 4);
        // The picker is gone once the click lands outside it, and only then is the saved value
        // checked.
        assertTrue(all(ColorPickerWidget.class).isEmpty());
        assertEquals(colour.getValue().intValue(), saved("Reach Display", "Own Reach Color").getAsInt());
    }

    @Test
    void aTextRowWritesAsYouTypeAndIsSavedWhenTheMenuCloses() throws Exception {
        Module reach = openPage("Reach Display");
        StringSetting label = setting(reach, "Own Reach Label");
        class_342 field = row(class_342.class, "Own Reach Label");
        // The click lands 2 inside the field's method_25368 width, so the backspace and typing act
        // on the end of the text; the check below expects My Reach!?.
        click(field, field.method_25368() - 2, 4);
        game.command("key BACKSPACE");
        game.type("!?");
        // The setting changes as keys are typed, before anything is saved.
        assertEquals("My Reach!?", label.getValue());
        game.command("key ESCAPE");
        // ESC closes the menu to a HudEditorScreen, and the saved text is checked only after that
        // close.
        assertInstanceOf(HudEditorScreen.class, game.client.field_1755);
        assertEquals("My Reach!?", saved("Reach Display", "Own Reach Label").getAsString());
    }

    @Test
    void anOptionRowPicksFromItsDropdown() throws Exception {
        Module zoom = openPage("Zoom");
        OptionSetting mode = setting(zoom, "Zoom Mode");
        // Zoom Mode starts on Hold, the first entry in the list.
        assertEquals("Hold", mode.getValue());
        OptionCycleButton option = row(OptionCycleButton.class, "Zoom Mode");
        click(option);
        assertTrue(option.isPopupVisible());
        assertTrue(drawn().contains("Toggle"));
        // The list opens below the button, one 16-unit line per option: Hold, then Toggle.
        clickAt(option.method_46426() + 8, option.method_46427() + option.method_25364() + 16 + 8);
        assertEquals("Toggle", mode.getValue());
        // Picking an entry closes the popup and saves straight away.
        assertFalse(option.isPopupVisible());
        assertEquals("Toggle", saved("Zoom", "Zoom Mode").getAsString());
    }

    @Test
    void theAngleDialPointsWhereYouClick() throws Exception {
        Module glint = openPage("Enchant Glint");
        AngleSetting direction = setting(glint, "Direction");
        AngleDialWidget dial = (AngleDialWidget) Menu.reveal(w -> w instanceof AngleDialWidget);
        int cx = dial.method_46426() + dial.method_25368() / 2;
        int cy = dial.method_46427() + dial.method_25364() / 2;
        // Straight below the centre is 90 degrees (y grows downwards).
        clickAt(cx, cy + 30);
        assertEquals(90.0, direction.getValue(), 2.0);
        assertEquals(direction.getValue(), saved("Enchant Glint", "Direction").getAsDouble());
        // 30 units left of the centre must read 180 degrees, within 2 degrees like the first
        // click.
        clickAt(cx - 30, cy);
        assertEquals(180.0, direction.getValue(), 2.0);
        // The dial's value is drawn rounded to a whole number with a degree sign.
        assertTrue(drawn().contains(Math.round(direction.getValue()) + "°"));
    }

    @Test
    void aRowsResetButtonRestoresItsDefaultAndSaves() throws Exception {
        Module zoom = openPage("Zoom");
        DoubleSetting fov = setting(zoom, "Zoom FOV");
        // The value is set in code, and the panel is rebuilt so the page shows 50 before its reset
        // button is looked up.
        fov.setValue(50.0);
        Menu.panel().rebuild();
        SettingSlider slider = (SettingSlider) Menu.reveal(w -> Menu.label(w).startsWith("Zoom FOV"));
        // The reset for this row is the ↺ whose method_46427 matches the slider's.
        class_339 reset = Menu.find(w -> Menu.label(w).equals("↺") && w.method_46427() == slider.method_46427());
        click(reset);
        assertEquals(fov.getDefaultValue(), fov.getValue());
        assertEquals(fov.getDefaultValue(), saved("Zoom", "Zoom FOV").getAsDouble());
    }

    @Test
    void resetModuleDefaultsPutsEveryRowBack() throws Exception {
        Module zoom = openPage("Zoom");
        // Two settings are moved off their defaults in code; the button must then bring back every
        // setting of the module, not only these two.
        Menu.<BooleanSetting>setting(zoom, "Smooth Zoom").setValue(false);
        Menu.<DoubleSetting>setting(zoom, "Zoom Scroll Step").setValue(7.5);
        click(button("Reset Module Defaults"));
        assertTrue(zoom.getSettings().stream().allMatch(s -> s.getValue().equals(s.getDefaultValue())));
        assertTrue(saved("Zoom", "Smooth Zoom").getAsBoolean());
        // The saved file holds the defaults afterwards: true for Smooth Zoom and 3.0 for Zoom
        // Scroll Step.
        assertEquals(3.0, saved("Zoom", "Zoom Scroll Step").getAsDouble());
    }
}
