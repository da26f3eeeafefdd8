/*
 * Drives the client menu through scripted commands to check the in-world preview of the tweak
 * modules. preview() walks from the menu to a module's page through the search box and the
 * module's tile, scrolls to the foot and presses the preview button, returning the screen that
 * opens. The parameterised test checks, for three tweak modules, that the preview marks the module
 * as previewed and that its first slider and its reset button both change the setting and the
 * saved file. It also checks that Back returns to the module page and ends the preview. The totem
 * test follows the preview from waiting to live as a totem is put into a slot, then checks that
 * ESC also ends it.
 */
package com.brisarix.client.screens.menu;

import static com.brisarix.client.screens.menu.Player.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.TweakPreviewScreen;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_339;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class TweakPreviewTest {
    /** The module's page, through a search and its tile, then its "Preview in world" button. */
    private static TweakPreviewScreen preview(String module) {
        menu();
        // If a module page is still showing, going back first puts the Search control on screen.
        if (shows("< Back")) click("< Back");
        click("Search");
        // Twenty backspaces empty a leftover query of up to twenty characters before the module's
        // name is typed.
        for (int i = 0; i < 20; i++) run("key BACKSPACE");
        run("type " + module);
        // One tick runs between typing and the tile lookup, so the tile is read after the filter
        // has taken effect.
        run("tick");
        class_339 tile = tile(module);
        // The click lands half-way along the tile's method_25368 span and 40 below its
        // method_46427, inside the tile, and opens the module's page.
        clickAt(tile.method_46426() + tile.method_25368() / 2.0, tile.method_46427() + 40);
        // The button is at the foot of the page.
        run("scroll 213 200 -20");
        click("Preview in world");
        // The cast fails the test with a ClassCastException if the button opened any other screen.
        return (TweakPreviewScreen) screen();
    }

    private static SettingSlider firstSlider() {
        // Takes the first SettingSlider in the screen's child order; orElseThrow fails the test
        // when the preview has no slider.
        return screen().method_25396().stream().filter(c -> c instanceof SettingSlider)
                .map(c -> (SettingSlider) c).findFirst().orElseThrow();
    }

    @ParameterizedTest
    @CsvSource({"Fire Tweak, Fire Opacity", "Totem Tweaks, Totem Size", "Shield Tweaks, Shield Size"})
    void aTweakPageOpensItsLivePreviewWhoseControlsSaveAndBackReturns(String name, String settingName) {
        Module module = module(name);
        // The setting is fetched by exact name; orElseThrow fails the test if the module has no
        // such setting.
        DoubleSetting setting = (DoubleSetting) module.getSettings().stream()
                .filter(s -> s.getName().equals(settingName)).findFirst().orElseThrow();
        preview(name);
        assertTrue(TweakPreviewScreen.isPreviewing(module), "the module draws while previewed, even off");

        SettingSlider slider = firstSlider();
        // The drag keeps to the slider's vertical middle and ends at x 0 on the same line, past
        // the track's low end, and the checks below expect the minimum.
        double y = slider.method_46427() + slider.method_25364() / 2.0;
        run("drag " + (slider.method_46426() + slider.method_25368() / 2.0) + " " + y + " 0 " + y);
        assertEquals(setting.getMin(), setting.getValue(), 1e-9);
        // The saved module JSON must already hold the minimum, so the drag saves as well as sets.
        assertEquals(setting.getMin(), savedModule(name).getAsJsonObject("settings").get(settingName).getAsDouble(), 1e-9);

        // Reset to Default must restore both the live value and the saved one.
        click("Reset to Default");
        assertEquals(setting.getDefaultValue(), setting.getValue(), 1e-9);
        assertEquals(setting.getDefaultValue(), savedModule(name).getAsJsonObject("settings").get(settingName).getAsDouble(), 1e-9);

        click("Back");
        assertInstanceOf(ClientScreen.class, screen());
        assertTrue(shows("< Back"), "back on the module's page");
        // Leaving the preview must clear the previewing flag even though the module page is still
        // open.
        assertFalse(TweakPreviewScreen.isPreviewing(module));
    }

    @Test
    void theTotemPreviewWaitsForATotemInHandAndEscLeavesIt() {
        TotemTweaksModule totems = (TotemTweaksModule) module("Totem Tweaks");
        preview("Totem Tweaks");
        // With no totem in the slot, the preview reports Waiting and asks for one.
        assertTrue(drawn().contains("Waiting"));
        assertTrue(drawn().contains("Hold a Totem of Undying"));
        // Puts a totem straight into the client player's field_6171 slot through method_5673; the
        // next draw is expected to switch to Live.
        game().client.field_1724.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8288));
        assertTrue(drawn().contains("Live"));
        assertFalse(drawn().contains("Hold a Totem of Undying"));
        run("key ESCAPE");
        assertInstanceOf(ClientScreen.class, screen());
        assertFalse(TweakPreviewScreen.isPreviewing(totems));
        // Puts class_1799.field_8037 back into that slot so the totem does not stay for the fire
        // preview.
        game().client.field_1724.method_5673(class_1304.field_6171, class_1799.field_8037);

        // Fire needs no item: only a player.
        preview("Fire Tweak");
        // Fire goes live at once, and isFirePreviewActive confirms the fire preview is running.
        assertTrue(drawn().contains("Live"));
        assertTrue(TweakPreviewScreen.isFirePreviewActive());
    }
}
