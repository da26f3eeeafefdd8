/*
 * Tests the rules the main config load applies: migrations that rewrite settings from unversioned
 * or older files, and fallbacks when a file or a single value cannot be read. Each test writes
 * JSON into the game's config folder and runs the same load the client runs at start. The module,
 * keybind and HUD state is shared, so tests put back what they change. Files that should skip the
 * crosshair migration carry crosshairMinecraftShape true.
 */
package com.brisarix.client.jobs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.modules.visual.CustomTextModule;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the config load rests on: migrations of older files, and files that are broken. */
class ConfigRulesTest {
    /**
     * The game's config folder, where load writes the main file.
     */
    private static Path config;
    private static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.start().client;
        config = TestGame.gameDir().resolve("config");
    }

    private static Module module(String name) {
        return Brisarix.modules().getModule(name).orElseThrow();
    }

    /**
     * Returns the raw value, so callers compare it with its boxed type: a Double for numbers and a
     * String for option names.
     */
    private static Object setting(String module, String setting) {
        return module(module).getSettings().stream().filter(s -> s.getName().equals(setting))
                .findFirst().orElseThrow().getValue();
    }

    /** Writes the main config file and loads it, as the start does. */
    private static void load(String json) throws Exception {
        // Replaces the whole file each time, so only the keys in json are present for that load.
        Files.writeString(config.resolve("brisarix-client.json"), json);
        // Reads modules, keybinds and HUD together from that one file.
        Brisarix.config().load(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
    }

    @Test
    void anOldScoreboardFlagBecomesVisibility() throws Exception {
        Module scoreboard = module("Scoreboard Toggle");
        load("""
                {"modules": {"Scoreboard Toggle": {"enabled": true, "settings": {"Show Scoreboard": false}}}}""");
        // With no configVersion, a false "Show Scoreboard" wins over "enabled": true and turns the
        // module off.
        assertFalse(scoreboard.isEnabled());
        load("""
                {"modules": {"Scoreboard Toggle": {"enabled": false}}}""");
        // Still without a version, "enabled": false is not taken as saved, and the module ends up
        // on.
        assertTrue(scoreboard.isEnabled());
        load("""
                {"configVersion": 2, "modules": {"Scoreboard Toggle": {"enabled": false}}}""");
        // Once the file states configVersion 2, the enabled flag is read as saved.
        assertFalse(scoreboard.isEnabled());
        // Switched back on, its default, so later tests that draw the sidebar are not affected.
        scoreboard.setEnabled(true);
    }

    @Test
    void theMouseRowOfAnOldKeystrokesLayoutMovesUnderTheKeys() throws Exception {
        // Both elements must already be registered, or orElseThrow fails the test.
        HudElement keys = Brisarix.hud().getElement("keystrokes").orElseThrow();
        HudElement mouse = Brisarix.hud().getElement("keystrokes_mouse").orElseThrow();
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true,
                 "hud": {"keystrokes": {"x": 0.1, "y": 0.2, "scale": 1.5}}}""");
        // The file has no keystrokes_mouse entry, so the mouse row takes the keys' scale of 1.5.
        assertEquals(1.5, mouse.getScale());
        assertEquals(HudLayout.pixelX(keys, client), HudLayout.pixelX(mouse, client));
        // The mouse row sits 2 pixels below the keys' scaled bottom edge. The delta of 1 allows
        // for rounding when normalized positions become pixels.
        assertEquals(HudLayout.pixelY(keys, client) + HudLayout.scaledHeight(keys, client) + 2,
                HudLayout.pixelY(mouse, client), 1);
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true,
                 "hud": {"keystrokes": {"x": 0.1, "y": 0.2}, "keystrokes_mouse": {"x": 0.9, "y": 0.9, "scale": 1.0}}}""");
        // When the file saves the mouse row itself, its own x of 0.9 and scale of 1.0 are kept and
        // nothing is taken from the keys.
        assertEquals(0.9, mouse.getNormalizedX());
        assertEquals(1.0, mouse.getScale());
    }

    @Test
    void anUntouchedCrossCrosshairBecomesMinecraftOnlyOnce() throws Exception {
        // There is no crosshairMinecraftShape flag here, so the saved "Cross" counts as untouched
        // and becomes "Minecraft".
        load("""
                {"configVersion": 2, "modules": {"Crosshairs": {"settings": {"Shape": "Cross"}}}}""");
        assertEquals("Minecraft", setting("Crosshairs", "Shape"));
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true, "modules": {"Crosshairs": {"settings": {"Shape": "Cross"}}}}""");
        // With the flag present, the same "Cross" is kept.
        assertEquals("Cross", setting("Crosshairs", "Shape"));
    }

    @Test
    void legacyModuleSettingsAreMigrated() throws Exception {
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true, "modules": {
                  "Armor Durability": {"settings": {"Vertical Layout": true, "Background Style": "Rounded",
                                                    "Show Durability Number": true, "Show As Percentage": false}},
                  "Totem Pop Counter": {"settings": {"Show Self Counter": false}},
                  "Fire Tweak": {"settings": {"Fire Height / Vertical Position": -0.375}},
                  "Combat Hitboxes": {"settings": {"Line Thickness (Near)": 4.0}},
                  "Custom Sounds": {"settings": {"Hit": "Strong"}}}}""");
        // The old boolean "Vertical Layout": true maps onto the newer Layout Mode option.
        assertEquals("Vertical Side Panel", setting("Armor Durability", "Layout Mode"));
        // "Rounded" is not carried over, and the style ends up "Flat".
        assertEquals("Flat", setting("Armor Durability", "Background Style"));
        // Show Durability Number true together with Show As Percentage false becomes the "Number"
        // display.
        assertEquals("Number", setting("Armor Durability", "Durability Display"));
        assertEquals(false, setting("Totem Pop Counter", "Show Remaining Totems"));
        // The old combined setting's -0.375 is read as a Fire Height of 0.5.
        assertEquals(0.5, setting("Fire Tweak", "Fire Height"));
        // The "(Near)" thickness is carried into the single Line Thickness setting.
        assertEquals(4.0, setting("Combat Hitboxes", "Line Thickness"));
        // The old "Hit" choice "Strong" fills Strong Hit with builtin_strong. Weak Hit has no old
        // value and stays "vanilla".
        assertEquals("builtin_strong", setting("Custom Sounds", "Strong Hit"));
        assertEquals("vanilla", setting("Custom Sounds", "Weak Hit"));
    }

    @Test
    void keyCodesIncludingMouseButtonsAndUnboundRoundTrip() throws Exception {
        Module fps = module("FPS Display");
        // Negative codes are accepted as given for both the menu key and the module binds.
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true, "menuKey": -102,
                 "modules": {"FPS Display": {"keybind": -101}, "Zoom": {"keybind": -1}}}""");
        assertEquals(-102, Brisarix.keybinds().getMenuKey());
        assertEquals(-101, Brisarix.keybinds().getBinding(fps));
        assertEquals(-1, Brisarix.keybinds().getBinding(module("Zoom")));
        // Saving and then reading the file shows the code survives a write too. The expected text
        // assumes the writer puts a space after the colon.
        Brisarix.config().save(Brisarix.modules(), Brisarix.keybinds(), Brisarix.hud());
        String saved = Files.readString(config.resolve("brisarix-client.json"));
        assertTrue(saved.contains("\"menuKey\": -102"), saved);
        // Puts the shared keybinds back so later tests see the defaults.
        Brisarix.keybinds().resetMenuKey();
        Brisarix.keybinds().unbind(fps);
    }

    @Test
    void brokenFilesAndValuesKeepTheDefaults() throws Exception {
        Module zoom = module("Zoom");
        load("""
                {"configVersion": 2, "crosshairMinecraftShape": true, "modules": {"Zoom": {"settings":
                  {"Zoom FOV": "wide", "Zoom Mode": "Sometimes", "Zoom Scroll Step": 2.5}}}}""");
        // "wide" is not a number, so Zoom FOV keeps 30.0.
        assertEquals(30.0, setting("Zoom", "Zoom FOV"));
        // "Sometimes" is not one of the options, so the mode stays "Hold".
        assertEquals("Hold", setting("Zoom", "Zoom Mode"));
        // One bad value does not stop the valid value next to it from loading.
        assertEquals(2.5, setting("Zoom", "Zoom Scroll Step"));

        load("{ not json");
        // The failed parse resets nothing: the 2.5 from the previous load stays and the module
        // stays off.
        assertEquals(2.5, setting("Zoom", "Zoom Scroll Step"));
        assertFalse(zoom.isEnabled());

        // This file is expected to hold an object. An array is ignored and Branding keeps true.
        Files.writeString(config.resolve("brisarix-client-settings.json"), "[1, 2]");
        Brisarix.config().loadClientSettings(Brisarix.clientSettings());
        assertTrue(Brisarix.clientSettings().branding().getValue());

        CustomTextModule customText = (CustomTextModule) module("Custom Text");
        Files.writeString(config.resolve("brisarix-client-customtext.json"), """
                [{"id": "custom_text_1", "text": "first"}, {"text": "no id"}, {"id": "custom_text_2"}]""");
        // Only the entry with both an id and a text is kept. The one without an id and the one
        // without a text are dropped.
        Brisarix.config().loadCustomText(customText);
        assertEquals(1, customText.getInstances().size());
        assertEquals("first", customText.getInstances().getFirst().getText());
        // Removes the loaded instance so the shared Custom Text module is left without any.
        customText.removeInstance(customText.getInstances().getFirst());
    }
}
