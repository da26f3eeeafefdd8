/*
 * Checks the module basics. A key press toggles a module, and enabling or disabling
 * CustomTextModule shows or hides its labels. ModuleManager passes ticks and frames to every
 * registered module whether or not it is enabled, and finds modules by exact name. The static
 * block sets up a game folder for this JVM first.
 */
package com.brisarix.client.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.hud.CustomTextInstance;
import com.brisarix.client.modules.hud.FpsModule;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;


import com.brisarix.client.TestGame;
import org.junit.jupiter.api.Test;

class ModuleTest {
    static {
        // A fresh game folder for this JVM.
        TestGame.gameDir();
    }

    /** Counts the hooks the client calls on every module. */
    private static final class Ticking extends Module {
        /**
         * Counts calls to onTick and onFrame, so one tickAll and one frameTickAll must each give
         * exactly 1.
         */
        int ticks;
        int frames;

        Ticking() {
            // Registered in the UTILITY category with an empty description. Only the two hooks
            // matter to the test.
            super("Ticking", "", ModuleCategory.UTILITY);
        }

        @Override public void onTick() { ticks++; }
        @Override public void onFrame() { frames++; }
    }

    @Test
    void aModuleTogglesAndItsHooksRun() {
        CustomTextModule customText = new CustomTextModule();
        // The label is added here and removed in finally, whether or not an assertion fails.
        CustomTextInstance label = customText.addInstance();
        try {
            assertFalse(customText.isEnabled());
            assertFalse(label.isVisible());
            // A bound key with no override of its own toggles the module; onEnable shows the labels.
            customText.onKeyPress();
            assertTrue(customText.isEnabled());
            assertTrue(label.isVisible());
            // Disabling through setEnabled hides the label, just as enabling through a key press
            // showed it.
            customText.setEnabled(false);
            assertFalse(label.isVisible());

            // Ticks and frames reach every module, disabled ones too.
            ModuleManager manager = new ModuleManager();
            // Never enabled, so counts of 1 show the manager does not skip disabled modules.
            Ticking ticking = new Ticking();
            manager.register(ticking);
            manager.tickAll();
            manager.frameTickAll();
            assertEquals(1, ticking.ticks);
            assertEquals(1, ticking.frames);
        } finally {
            customText.removeInstance(label);
        }
    }

    @Test
    void theRegistryFindsAModuleByItsExactName() {
        ModuleManager manager = new ModuleManager();
        FpsModule fps = new FpsModule();
        manager.register(fps);
        manager.register(new ScoreboardToggleModule());
        assertSame(fps, manager.getModule("FPS Display").orElseThrow());
        // The lookup is case-sensitive: a lowercase spelling of an existing name finds nothing.
        assertTrue(manager.getModule("fps display").isEmpty());
        // The one module that hides a vanilla element while off starts on (note A).
        assertTrue(manager.getModule("Scoreboard Toggle").orElseThrow().isEnabled());
        assertFalse(fps.isEnabled());
        // Only the two registered modules are listed, so registering adds exactly one each and a
        // new manager starts empty.
        assertEquals(2, manager.getModules().size());
    }
}
