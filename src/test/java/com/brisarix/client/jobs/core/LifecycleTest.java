/*
 * Runs one started game through its lifecycle, then checks what the modules and HUD do in
 * response. Each test starts it with TestGame.start, joins a world and closes any screen. It then
 * drives modules through the registry, ticks, frames, key edges, leave and reload events and the
 * HUD layers. Module objects come from Brisarix.modules() and settings from
 * Brisarix.clientSettings(), both shared across tests, so every test that turns something on or
 * changes a setting restores it in a finally block. The static vanillaHeartRows counter only ever
 * grows across tests, so the heart test compares before and after values rather than absolute
 * counts.
 */
package com.brisarix.client.jobs.core;

import static com.brisarix.client.jobs.core.HudModulesTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.SaturationModule;
import com.brisarix.client.modules.hud.TitleTweaksModule;
import com.brisarix.client.modules.hud.TotemPopCounterModule;
import com.brisarix.client.modules.render.PerformanceSettings;
import com.brisarix.client.modules.render.ZoomModule;
import com.brisarix.client.modules.visual.AltHiderModule;
import com.brisarix.client.modules.visual.FullBrightModule;
import com.brisarix.client.modules.visual.NametagsModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;
import host.Launcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 1 and 4-12: the registry, ticks, frames, keys, world and reload events, and the HUD layers. */
class LifecycleTest {
    /** Times vanilla's heart row was drawn: a stand-in for it, in place before the mod replaces it. */
    private static int vanillaHeartRows;

    static {
        // Runs once when the class loads, before any of this class's tests starts the game, and
        // ignores the element it is given, so each draw of the HEALTH_BAR layer that reaches it
        // adds one to vanillaHeartRows.
        HudElementRegistry.replaceElement(VanillaHudElements.HEALTH_BAR,
                original -> (context, tickCounter) -> vanillaHeartRows++);
    }

    /**
     * Both fields are replaced before every test by inWorld, so no test sees another's launcher or
     * client reference.
     */
    private Launcher game;
    private class_310 client;

    @BeforeEach
    void inWorld() throws Exception {
        // Every test depends on this order: start, then join so field_1724 and the world exist,
        // then close the screen.
        game = TestGame.start();
        client = game.client;
        game.command("join");
        // Leaves field_1755 null, which the menu-key and HUD tests treat as the plain in-game
        // state.
        client.method_1507(null);
    }

    private static Module module(String name) {
        // orElseThrow makes a misspelt or unregistered name fail the test at once with
        // NoSuchElementException instead of a later null dereference.
        return Brisarix.modules().getModule(name).orElseThrow();
    }

    private static long count(List<String> drawn, String text) {
        // Counts exact matches, so text drawn twice in one frame gives 2 and the HUD assertions
        // can demand exactly one copy.
        return drawn.stream().filter(text::equals).count();
    }

    @Test
    void registersEveryModuleOnceUnderTheNamesTheCodeLooksUp() {
        List<Module> modules = Brisarix.modules().getModules();
        // The exact total must change whenever a module is added or removed.
        assertEquals(44, modules.size());
        Set<String> names = new HashSet<>();
        // HashSet.add returns false on a repeated name, which fails with that name as the message.
        modules.forEach(m -> assertTrue(names.add(m.getName()), m.getName()));
        assertTrue(module("Title Tweaks") instanceof TitleTweaksModule);
        assertTrue(module("Totem Tweaks") instanceof TotemTweaksModule);
        assertTrue(module("Saturation") instanceof SaturationModule);
        assertTrue(module("Alt Hider") instanceof AltHiderModule);
        assertTrue(module("FullBright") instanceof FullBrightModule);
        assertTrue(module("Nametags") instanceof NametagsModule);
        // Every HUD element belongs to a registered module.
        Brisarix.hud().getElements().forEach(e -> assertTrue(modules.contains(e.getModule()), e.getId()));
    }

    @Test
    void eachTickReachesEveryModuleEnabledOrNot() {
        TotemPopCounterModule totems = (TotemPopCounterModule) module("Totem Pop Counter");
        // The module is off here, so a count that changes after the tick proves ticks reach
        // disabled modules too.
        assertFalse(totems.isEnabled());
        // Puts a stack of 2 into inventory slot 0, and the finally block empties that slot again
        // so later tests start with an empty slot.
        client.field_1724.method_31548().method_5447(0, new class_1799(class_1802.field_8288, 2));
        try {
            game.tick(1);
            assertEquals(2, totems.getRemainingTotems());
        } finally {
            client.field_1724.method_31548().method_5447(0, class_1799.field_8037);
        }
    }

    @Test
    void eachFrameEasesTheZoom() {
        ZoomModule zoom = (ZoomModule) module("Zoom");
        zoom.setEnabled(true);
        try {
            zoom.onKeyPress();
            // Before any frame has run, the press alone leaves the rendered value at the unzoomed
            // 70.
            assertEquals(70.0, ZoomModule.renderedFov(70.0));
            game.frame();
            double first = ZoomModule.renderedFov(70.0);
            // Waits 20 ms so the second frame sees elapsed time and the easing moves on, making
            // second strictly below first.
            sleep();
            game.frame();
            double second = ZoomModule.renderedFov(70.0);
            // 30 is the fully zoomed value with smoothing off, as the key test shows, so a second
            // value above 30 shows the zoom is still easing.
            assertTrue(first <= 70.0 && second < first && second > 30.0, first + " then " + second);
        } finally {
            zoom.setEnabled(false);
        }
    }

    @Test
    void theMenuKeyOpensAndClosesTheHudEditor() throws Exception {
        // Pressing RIGHT_SHIFT once opens the editor; pressing it again closes it and leaves no
        // screen.
        game.command("key RIGHT_SHIFT");
        assertTrue(client.field_1755 instanceof HudEditorScreen);
        game.command("key RIGHT_SHIFT");
        assertNull(client.field_1755);
    }

    @Test
    void theMenuKeyHeldOverAnotherScreenOpensNothingLater() {
        // Holds the key down through method_1416 rather than sending one press, which tests the
        // held state across ticks.
        class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_RIGHT_SHIFT);
        class_465<class_1703> chest = new class_465<>(new class_1703(), class_2561.method_43470("Chest"));
        client.method_1507(chest);
        class_304.method_1416(key, true);
        try {
            game.tick(1);
            // While another screen is open the held key opens nothing, and after that screen
            // closes the same held key must not open the editor on the next tick.
            assertEquals(chest, client.field_1755);
            client.method_1507(null);
            game.tick(1);
            assertNull(client.field_1755);
        } finally {
            // Releasing the key and ticking once more keeps a still-held key from leaking into
            // later tests.
            class_304.method_1416(key, false);
            game.tick(1);
        }
    }

    @Test
    void moduleKeysPressAndReleaseWhatTheyAreBoundTo() {
        ZoomModule zoom = (ZoomModule) module("Zoom");
        // Zoom's default binding is C.
        assertEquals(GLFW.GLFW_KEY_C, Brisarix.keybinds().getBinding(zoom));
        zoom.setEnabled(true);
        set(zoom, "Smooth Zoom", false);
        try {
            // Down and up edges, as KeybindManager.tick delivers them: Zoom holds while down.
            zoom.onKeyPress();
            game.frame();
            assertEquals(30.0, ZoomModule.renderedFov(70.0));
            zoom.onKeyRelease();
            game.frame();
            assertEquals(70.0, ZoomModule.renderedFov(70.0));
        } finally {
            set(zoom, "Smooth Zoom", true);
            zoom.setEnabled(false);
        }
        // A module without its own key handling toggles on each press.
        Module fps = module("FPS Display");
        // The release between the two presses makes the second press a new edge, so the module
        // toggles on and then off.
        fps.onKeyPress();
        assertTrue(fps.isEnabled());
        fps.onKeyRelease();
        fps.onKeyPress();
        assertFalse(fps.isEnabled());
    }

    @Test
    void leavingTheWorldEndsZoomAndClearsLiveTitles() throws Exception {
        ZoomModule zoom = (ZoomModule) module("Zoom");
        TitleTweaksModule titles = (TitleTweaksModule) module("Title Tweaks");
        zoom.setEnabled(true);
        try {
            zoom.onKeyPress();
            game.frame();
            // Gives Title Tweaks a live title just before leaving, so the leave event has
            // something to clear.
            titles.updateLiveState(class_2561.method_43470("Boss"), null, 40, 10, 20, 10);
            // Leaving alone must reset the zoom, with no key release and no further frame.
            game.command("leave");
            assertEquals(70.0, ZoomModule.renderedFov(70.0));
            assertFalse(titles.hasLiveTitle());
        } finally {
            // Releases the key here too, in case an assertion failed while the key was still down.
            zoom.onKeyRelease();
            zoom.setEnabled(false);
        }
    }

    @Test
    void aResourceReloadInterruptsTheZoom() {
        ZoomModule zoom = (ZoomModule) module("Zoom");
        zoom.setEnabled(true);
        try {
            zoom.onKeyPress();
            game.frame();
            // Confirms the zoom is active, so the check after the reload shows the reload ended
            // it.
            assertTrue(ZoomModule.renderedFov(70.0) < 70.0);
            // What the game does on a resource reload: run every registered reloader.
            ResourceLoader.get(class_3264.field_14188).reloaders().values()
                    .forEach(reloader -> reloader.method_14491(client.method_1478()));
            // The zoom is back to 70 straight after the reloaders run, with no frame in between.
            assertEquals(70.0, ZoomModule.renderedFov(70.0));
        } finally {
            zoom.onKeyRelease();
            zoom.setEnabled(false);
        }
    }

    @Test
    void theHudDrawsInGameWithChatOpenAndBehindContainersOnly() {
        Module fps = module("FPS Display");
        fps.setEnabled(true);
        // Fixing the frame rate at 60 makes the drawn text exactly "60 FPS".
        client.currentFps = 60;
        try {
            // With no screen the text shows once. The next screen still shows it. The anonymous
            // class_437 screen hides it. The class_465 screen shows it again.
            assertEquals(1, count(game.frame().drawnText(), "60 FPS"));
            client.method_1507(new class_408("", false));
            assertEquals(1, count(game.frame().drawnText(), "60 FPS"));
            client.method_1507(new class_437(class_2561.method_43470("Other")) { });
            assertEquals(0, count(game.frame().drawnText(), "60 FPS"));
            client.method_1507(new class_465<>(new class_1703(), class_2561.method_43470("Chest")));
            assertEquals(1, count(game.frame().drawnText(), "60 FPS"));
        } finally {
            fps.setEnabled(false);
        }
    }

    @Test
    void containerScreensShowTheBrandingUnlessItIsOff() {
        // With no screen the branding text is absent; opening a class_465 screen makes it appear.
        assertFalse(game.frame().drawnText().contains("Brisarix Client"));
        client.method_1507(new class_465<>(new class_1703(), class_2561.method_43470("Chest")));
        assertTrue(game.frame().drawnText().contains("Brisarix Client"));
        // The branding setting is shared client-wide, so the finally block turns it back on for
        // later tests.
        Brisarix.clientSettings().branding().setValue(false);
        try {
            assertFalse(game.frame().drawnText().contains("Brisarix Client"));
        } finally {
            Brisarix.clientSettings().branding().setValue(true);
        }
    }

    @Test
    void aRecentHurtTintsTheScreenEdges() {
        Module hurtCam = module("Hurt Cam");
        hurtCam.setEnabled(true);
        set(hurtCam, "Hurt Vignette", true);
        class_746 player = client.field_1724;
        try {
            // Samples (200, 0) on the top edge before and after a recent hurt, comparing only the
            // red channel via >> 16 & 0xFF.
            int calm = game.frame().image().getRGB(200, 0);
            // Setting field_6235 and field_6254 to 10 is the recent-hurt state this test relies
            // on; the finally block returns field_6235 to 0.
            player.field_6235 = 10;
            player.field_6254 = 10;
            int hurt = game.frame().image().getRGB(200, 0);
            assertTrue((hurt >> 16 & 0xFF) > (calm >> 16 & 0xFF), Integer.toHexString(calm) + " " + Integer.toHexString(hurt));
            // A pixel at (200, 120), away from the edge, must stay unchanged, so the tint reaches
            // only the screen edges.
            assertEquals(calm, game.frame().image().getRGB(200, 120));
        } finally {
            player.field_6235 = 0;
            set(hurtCam, "Hurt Vignette", false);
            hurtCam.setEnabled(false);
        }
    }

    @Test
    void heartOverlayReplacesTheVanillaHeartRowOnlyWhenSetToHideIt() {
        Module hearts = module("Heart Overlay");
        // Reads the running counter first, so frames drawn by earlier tests do not matter: off
        // adds 1, on but not hiding adds 1 more, and hiding adds none.
        int before = vanillaHeartRows;
        game.frame();
        assertEquals(before + 1, vanillaHeartRows);
        hearts.setEnabled(true);
        try {
            game.frame();
            assertEquals(before + 2, vanillaHeartRows);
            set(hearts, "Hide Vanilla Hearts", true);
            game.frame();
            assertEquals(before + 2, vanillaHeartRows);
        } finally {
            set(hearts, "Hide Vanilla Hearts", false);
            hearts.setEnabled(false);
        }
    }

    @Test
    void performanceLimitsCapTheFrameRateAndCullFarEntitiesAndParticles() throws Exception {
        PerformanceSettings performance = Brisarix.clientSettings().performance();
        long now = 1_000_000L;
        // What the frame limiter mixin passes: vanilla's limit, the last input time and now.
        assertEquals(260, PerformanceSettings.limitFps(260, now - 1_000, now));
        assertEquals(30, PerformanceSettings.limitFps(260, now - 61_000, now));
        client.windowFocused = false;
        // An unfocused window caps at 15 even with input at that same moment.
        assertEquals(15, PerformanceSettings.limitFps(260, now, now));
        client.windowFocused = true;
        game.command("leave");
        // Outside a world, with the window focused and recent input, the cap is 60; joining again
        // afterwards gives the culling checks a fresh field_1724.
        assertEquals(60, PerformanceSettings.limitFps(260, now, now));
        game.command("join");

        class_1297 far = new class_1297();
        // Both culling settings start off, so nothing is culled until they are turned on.
        assertFalse(PerformanceSettings.cullEntity(far, 200, 0, 0));
        assertFalse(PerformanceSettings.cullParticle(60, 0, 0, 0));
        performance.entityCulling().setValue(true);
        performance.particleCulling().setValue(true);
        try {
            // With culling on, the entity is culled at 200 but not at 100, and the player itself
            // is never culled even at 200.
            assertTrue(PerformanceSettings.cullEntity(far, 200, 0, 0));
            assertFalse(PerformanceSettings.cullEntity(far, 100, 0, 0));
            assertFalse(PerformanceSettings.cullEntity(client.field_1724, 200, 0, 0));
            // The first particle argument culls at 60 but not at 10, while a last argument of 4000
            // culls even at 10.
            assertTrue(PerformanceSettings.cullParticle(60, 0, 0, 0));
            assertFalse(PerformanceSettings.cullParticle(10, 0, 0, 0));
            assertTrue(PerformanceSettings.cullParticle(10, 0, 0, 4000));
        } finally {
            performance.entityCulling().setValue(false);
            performance.particleCulling().setValue(false);
        }
    }

    private static void sleep() {
        try {
            // Restores the thread's interrupt flag instead of dropping it, so an interrupted run
            // still reports the interrupt.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
