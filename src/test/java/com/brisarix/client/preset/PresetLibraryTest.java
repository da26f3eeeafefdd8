/*
 * Loads the bundled presets and applies the one with id "minimal" to three fresh modules. It
 * checks that the preset turns on and configures only the modules it names and leaves the rest as
 * they were. The static block creates a fresh game folder once per JVM before any test in the
 * class runs.
 */
package com.brisarix.client.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.modules.hud.FpsModule;
import com.brisarix.client.modules.hud.PingModule;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.google.gson.JsonObject;

import java.util.List;

import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class PresetLibraryTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    @Test
    void aBundledPresetParsesAndApplies() {
        // orElseThrow fails the test at once if no bundled preset has the id "minimal".
        Preset minimal = PresetLibrary.bundled().stream().filter(p -> p.id().equals("minimal")).findFirst().orElseThrow();
        assertEquals("Minimal", minimal.title());
        // Minimal turns on exactly two modules, which are the FPS and ping modules checked below.
        assertEquals(2, minimal.enabledModuleCount());

        FpsModule fps = new FpsModule();
        PingModule ping = new PingModule();
        FireTweakModule fire = new FireTweakModule();
        List<Module> modules = List.of(fps, ping, fire);
        PresetApplier.apply(minimal, modules, List.of(), new ClientSettings());
        assertTrue(fps.isEnabled());
        assertFalse(fps.isBackgroundShown());
        assertTrue(ping.isEnabled());
        // FireTweakModule starts off and is not in the preset, so it must still be off afterwards.
        assertFalse(fire.isEnabled(), "a module the preset does not name is left alone");

        // Every bundled file parses; a snapshot with no title is called by its id.
        assertEquals(3, PresetLibrary.bundled().size());
        // Preset.of with an empty JsonObject has no title, so title() falls back to the id passed
        // in.
        assertEquals("shared", Preset.of("shared", new JsonObject()).title());
    }
}
