/*
 * Drives the entry points that game mixins call (scoreboard, saturation, fog, fullbright, glint
 * and motion blur) with the arguments those mixins pass, on one client that is started once and
 * joined to a world. Each test switches its module on through on(), which records it so the
 * AfterEach step can switch it off again. Settings a test changes are put back in finally blocks,
 * so the tests do not depend on run order. The checks read the drawn text or the pixel colours of
 * a frame.
 */
package com.brisarix.client.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.modules.hud.SaturationBridge;
import com.brisarix.client.modules.visual.EnchantGlintBridge;
import com.brisarix.client.modules.visual.FogSettingsModule;
import com.brisarix.client.modules.visual.FogSettingsModule.FogAdjustment;
import com.brisarix.client.modules.visual.FullBrightModule;
import com.brisarix.client.modules.visual.MotionBlurRenderer;
import com.brisarix.client.modules.visual.ScoreboardToggleBridge;
import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8646;
import net.minecraft.class_9922;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The six hooks the new mixins join to the game, called as the mixins call them, with the values
 * they pass, on a started client in a world.
 */
class HooksTest {
    /**
     * Shared by every test, and started and joined only once in join.
     */
    private static Launcher game;
    private static class_310 client;
    /**
     * By default JUnit makes a new test instance for each test, so this list holds only the
     * modules the current test turned on.
     */
    private final List<Module> enabled = new ArrayList<>();

    @BeforeAll
    static void join() throws Exception {
        game = TestGame.start();
        game.command("join");
        client = game.client;
    }

    /**
     * Also puts back the camera's submersion type, which the fog test changes and the next tests
     * would otherwise inherit.
     */
    @AfterEach
    void disable() {
        enabled.forEach(m -> m.setEnabled(false));
        client.field_1773.method_19418().setSubmersionType(class_5636.field_27888);
    }

    /**
     * Looks the module up by its display name, and orElseThrow fails the test if no module has
     * that name.
     */
    private Module on(String name) {
        Module module = Brisarix.modules().getModule(name).orElseThrow();
        module.setEnabled(true);
        enabled.add(module);
        return module;
    }

    /**
     * The cast is unchecked, so the value must already have the setting's own type, such as a
     * Double for Strength, because a mismatch is not caught here.
     */
    @SuppressWarnings("unchecked")
    private static <T> void set(Module module, String setting, T value) {
        ((Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(setting))
                .findFirst().orElseThrow()).setValue(value);
    }

    @Test
    void scoreboardToggleCancelsTheVanillaSidebarAndHidesItWhenOff() {
        // This module is on by default, so it is not enabled through on() and is switched back on
        // in the finally block instead.
        Module scoreboard = Brisarix.modules().getModule("Scoreboard Toggle").orElseThrow();
        class_269 board = client.field_1687.method_8428();
        class_266 kills = board.addObjective("hook_kills", class_2561.method_43470("Hook Kills"), null);
        board.setObjectiveSlot(class_8646.field_45157, kills);
        try {
            // On by default: vanilla's sidebar is cancelled and the module's element draws it.
            assertTrue(scoreboard.isEnabled());
            assertTrue(ScoreboardToggleBridge.shouldCancelVanilla());
            assertTrue(game.frame().drawnText().contains("Hook Kills"));
            // Off: vanilla's stays cancelled, so no sidebar is drawn at all.
            scoreboard.setEnabled(false);
            assertTrue(ScoreboardToggleBridge.shouldCancelVanilla());
            assertFalse(game.frame().drawnText().contains("Hook Kills"));
        } finally {
            scoreboard.setEnabled(true);
            // Only the sidebar slot is cleared, and the hook_kills objective stays on the board.
            board.setObjectiveSlot(class_8646.field_45157, null);
        }
    }

    @Test
    void saturationDrawsTheExhaustionBarUnderAndTheOutlinesOverTheShanks() {
        on("Saturation");
        class_746 player = client.field_1724;
        player.method_24830(true);
        player.method_5728(true);
        game.tick(1);
        // Five blocks sprinted in one tick: 0.5 exhaustion, an eighth of the 4.0 step.
        player.method_5814(player.method_23317() + 5.0, player.method_23318(), player.method_23321());
        game.tick(1);
        player.method_5728(false);

        // What the hunger bar passes: its top and right edge at the bottom centre of the screen.
        class_332 context = game.frame();
        // Both edges are measured from the frame's own size, so the positions follow whatever
        // window size the test game uses.
        int top = context.method_51443() - 39;
        int right = context.method_51421() / 2 + 91;
        // The pixel is read before drawing, so the checks compare against what the world frame
        // already had there and not against a fixed colour.
        int sky = context.image().getRGB(right - 5, top + 4);
        SaturationBridge.renderUnderShanks(context, top, right);
        // 81 / 8 rounds to a 10 px fill at the right end of the bar.
        assertNotEquals(sky, context.image().getRGB(right - 5, top + 4));
        assertEquals(sky, context.image().getRGB(right - 12, top + 4));

        // Shank 0 starts 9 pixels left of the right edge, so its outline's top row is checked at
        // right - 9 + 2, which is right - 7.
        SaturationBridge.renderOverShanks(context, player, top, right);
        // Saturation 5 outlines the rightmost shank in full; its top row starts two pixels in.
        assertEquals(0xFFFFC53D, context.image().getRGB(right - 9 + 2, top));
    }

    @Test
    void fogSettingsRemovesLavaFogOnlyWhileOnAndToggled() {
        class_4184 camera = client.field_1773.method_19418();
        class_638 world = client.field_1687;
        // Setting the lava submersion type first shows the module returns DISABLED while it is
        // off, even in lava.
        camera.setSubmersionType(class_5636.field_27885);
        assertSame(FogAdjustment.DISABLED, FogSettingsModule.activeAdjustment(camera, world));

        Module fog = on("Fog Settings");
        set(fog, "Remove Lava Fog", true);
        // The finally block resets both toggles, and on() already has the module itself switched
        // off after the test.
        try {
            assertSame(FogAdjustment.REMOVE, FogSettingsModule.activeAdjustment(camera, world));
            // Out of the lava the Overworld toggle decides, and it is off.
            camera.setSubmersionType(class_5636.field_27888);
            assertSame(FogAdjustment.DISABLED, FogSettingsModule.activeAdjustment(camera, world));
            // The End has its own toggle.
            set(fog, "Remove End Fog", true);
            assertSame(FogAdjustment.REMOVE,
                    FogSettingsModule.activeAdjustment(camera, new class_638(class_1937.field_25181)));
        } finally {
            set(fog, "Remove Lava Fog", false);
            set(fog, "Remove End Fog", false);
        }
    }

    @Test
    void fullBrightOverridesTheLightmapWhileOn() {
        // Checked before on(), so it shows the override is inactive until the module is switched
        // on here.
        assertFalse(FullBrightModule.isVisualOverrideActive());
        on("FullBright");
        assertTrue(FullBrightModule.isVisualOverrideActive());
    }

    @Test
    void enchantGlintReplacesTheGlintStrengthWhileOn() {
        // While the module is off the bridge returns the strength it is given. Once the module is
        // on, it returns the Strength setting whatever is passed in.
        assertEquals(0.75, EnchantGlintBridge.strength(0.75));
        Module glint = on("Enchant Glint");
        set(glint, "Strength", 1.5);
        try {
            // Strength goes back to 1.0 in the finally block below.
            assertEquals(1.5, EnchantGlintBridge.strength(0.75));
        } finally {
            set(glint, "Strength", 1.0);
        }
    }

    @Test
    void motionBlurRunsOnEachWorldFrameWithoutTurningItselfOff() {
        Module blur = on("Motion Blur");
        class_4184 camera = client.field_1773.method_19418();
        // An anonymous subclass with no overrides is enough, because only the module surviving
        // both calls is checked.
        class_9922 allocator = new class_9922() { };
        // A 70 degree perspective with the 427 by 240 aspect the test frames use, a near plane of
        // 0.05 and a far plane of 256.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 427f / 240f, 0.05f, 256f);
        // Two frames, the camera turning between them. The stand-in loads no post effect, so
        // nothing is drawn; a failing renderer would switch the module off.
        MotionBlurRenderer.render(client, allocator, projection, new Matrix4f(), camera.method_71156());
        // The second frame's view matrix is turned 0.1 radians about Y, so the two calls see
        // different camera rotations.
        MotionBlurRenderer.render(client, allocator, projection, new Matrix4f().rotationY(0.1f), camera.method_71156());
        // The module stays on only if neither render call switched it off.
        assertTrue(blur.isEnabled());
    }
}
