/*
 * Checks that module settings are clamped as they are set and that the enabled flag and setting
 * values survive a save through ConfigManager and a load into fresh module instances. The static
 * block sets up a game folder for this JVM before any module is built. The file written under the
 * config directory is removed afterwards.
 */
package com.brisarix.client.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.HudManager;
import com.brisarix.client.modules.render.ZoomModule;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class ModuleConfigTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    /**
     * Finds a setting by exact name and casts it to Setting<Double>. orElseThrow fails the test if
     * ZoomModule renames or drops the setting.
     */
    @SuppressWarnings("unchecked")
    private static Setting<Double> setting(Module module, String name) {
        return (Setting<Double>) module.getSettings().stream()
                .filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void settingsStayInRangeAndRoundTripThroughTheConfigFile() throws Exception {
        ZoomModule saved = new ZoomModule();
        ModuleManager before = new ModuleManager();
        before.register(saved);
        saved.setEnabled(true);
        // 500.0 is clamped on set. The assertion below pins 70.0 as the upper bound of Zoom FOV,
        // and that clamped value is what gets saved.
        setting(saved, "Zoom FOV").setValue(500.0);
        setting(saved, "Zoom Scroll Step").setValue(2.5);
        assertEquals(70.0, setting(saved, "Zoom FOV").getValue());

        try {
            new ConfigManager().save(before, new KeybindManager(), new HudManager());

            ZoomModule loaded = new ZoomModule();
            ModuleManager after = new ModuleManager();
            after.register(loaded);
            // New module and manager instances, so the checks that follow can only pass if the
            // values came from the saved file.
            new ConfigManager().load(after, new KeybindManager(), new HudManager());
            assertTrue(loaded.isEnabled());
            assertEquals(70.0, setting(loaded, "Zoom FOV").getValue());
            assertEquals(2.5, setting(loaded, "Zoom Scroll Step").getValue());
        } finally {
            // Runs in finally, like the delete below, so the zoom state and the config file at
            // that path do not carry into other tests even when an assertion fails.
            ZoomModule.interruptSession();
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("brisarix-client.json"));
        }
    }
}
