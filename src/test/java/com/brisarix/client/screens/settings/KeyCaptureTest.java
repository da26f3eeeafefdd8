/*
 * Tests the settings menu's key capture for a module's keybind and for the menu key. Each test
 * opens a page through the Menu helpers and clicks a KeybindButton row to start listening. It then
 * calls the keybind manager directly with what KeyCapture.poll would apply, runs
 * panel().saveConfig(), and checks the JSON written to disk and the label drawn. All tests share
 * one launched game and one config file, so a test that changes a key puts Zoom back on C, or the
 * menu key back on right shift, and saves before it ends.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.drawn;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.panel;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.savedModule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.component.KeybindButton;
import com.brisarix.client.gui.settings.KeyCapture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Binding keys from a page. The capture polls GLFW for a held key on each tick of the menu; GLFW
 * is not initialised here and answers "released" for every key, so the tests stop where the
 * poll would see one and apply what {@link KeyCapture#poll} applies for it (bind it; unbind, or
 * reset the menu key, for Esc and Backspace), followed by the save the menu runs when the poll
 * reports a key.
 */
class KeyCaptureTest {
    /**
     * Compared against whole drawn strings, so any change to the row's prompt wording must be
     * copied here exactly.
     */
    private static final String PROMPT = "Press a key \u00b7 Esc or Backspace clears";

    @Test
    void aModulesKeybindButtonListensUntilAKeyIsHeld() throws Exception {
        Module zoom = openPage("Zoom");
        assertTrue(drawn().contains("C"));
        // Clicking the row starts listening: the button then draws "..." in place of the key name,
        // and the prompt appears beside it.
        click(row(KeybindButton.class, "Keybind"));
        assertTrue(drawn().containsAll(List.of("...", PROMPT)));
        // Three ticks pass with no key held, so listening must last across ticks and must leave
        // the old binding C untouched.
        game.tick(3);
        assertTrue(panel().keys().isListeningFor(zoom));
        assertEquals(GLFW.GLFW_KEY_C, Brisarix.keybinds().getBinding(zoom));
        // While it listens, Esc is the capture's key: the menu stays open.
        game.command("key ESCAPE");
        assertInstanceOf(ClientScreen.class, game.client.field_1755);
    }

    @Test
    void aModuleKeyTheCaptureAppliesIsShownAndSaved() throws Exception {
        Module zoom = openPage("Zoom");
        click(row(KeybindButton.class, "Keybind"));
        // What poll applies for V, then the menu's save.
        Brisarix.keybinds().bind(zoom, GLFW.GLFW_KEY_V);
        // saveConfig writes the file and savedModule reads it back from disk, so this checks what
        // was written, not only what is in memory.
        panel().saveConfig();
        assertEquals(GLFW.GLFW_KEY_V, savedModule("Zoom").get("keybind").getAsInt());
        // Reopening the page draws the row again from the manager's binding, so seeing "V" shows
        // that the label follows the stored key.
        openPage("Zoom");
        assertTrue(drawn().contains("V"));
        // What it applies for Esc and for Backspace alike: no key.
        click(row(KeybindButton.class, "Keybind"));
        Brisarix.keybinds().unbind(zoom);
        panel().saveConfig();
        // No key is saved as KeybindManager.UNBOUND, and the button draws that value as "None".
        assertEquals(KeybindManager.UNBOUND, savedModule("Zoom").get("keybind").getAsInt());
        openPage("Zoom");
        assertTrue(drawn().contains("None"));
        // Puts Zoom back on C and saves, because the other tests here expect C in the shared game
        // and config.
        Brisarix.keybinds().bind(zoom, GLFW.GLFW_KEY_C);
        panel().saveConfig();
    }

    @Test
    void aMenuKeyTheCaptureAppliesOpensTheEditorFromThenOn() throws Exception {
        Menu.sidebar("CLIENT SETTINGS");
        // "R-Shift" is the label drawn for the menu key before this test changes it.
        assertTrue(drawn().contains("R-Shift"));
        click(row(KeybindButton.class, "Menu Key"));
        assertTrue(panel().keys().isListeningForMenuKey());
        // What poll applies for M, then the menu's save.
        Brisarix.keybinds().setMenuKey(GLFW.GLFW_KEY_M);
        panel().saveConfig();
        assertEquals(GLFW.GLFW_KEY_M, Menu.config().get("menuKey").getAsInt());
        // Clears field_1755 so the key presses below are tried with no screen open; right shift
        // then leaves it null, while M opens the HUD editor.
        game.client.method_1507(null);
        game.command("key RIGHT_SHIFT");
        assertNull(game.client.field_1755);
        game.command("key M");
        assertInstanceOf(HudEditorScreen.class, game.client.field_1755);
        // What it applies for Esc and for Backspace alike: the default key again.
        Brisarix.keybinds().resetMenuKey();
        // The HUD editor now fills field_1755, and panel() reads ClientScreen's settings field, so
        // the menu must be opened again before saving.
        Menu.sidebar("CLIENT SETTINGS");
        panel().saveConfig();
        assertEquals(GLFW.GLFW_KEY_RIGHT_SHIFT, Menu.config().get("menuKey").getAsInt());
    }

    @Test
    void oneTargetListensAtATime() throws Exception {
        Module zoom = openPage("Zoom");
        click(row(KeybindButton.class, "Keybind"));
        // The same KeyCapture is kept across the page change to show that it switches its target
        // instead of a second capture starting.
        KeyCapture keys = panel().keys();
        click(button("< Back"));
        click(button("CLIENT SETTINGS"));
        click(row(KeybindButton.class, "Menu Key"));
        // Starting the menu key's capture drops the Zoom target without binding anything, so Zoom
        // keeps C.
        assertTrue(keys.isListeningForMenuKey());
        assertFalse(keys.isListeningFor(zoom));
        assertEquals(GLFW.GLFW_KEY_C, Brisarix.keybinds().getBinding(zoom));
    }
}
