/*
 * Switches each HUD module on in a world that is joined once, then checks the text or pixels of a
 * new frame. For modules fed by mixins, it calls their bridge with the values the mixin would
 * pass. The client, world and player are shared across tests. Modules turned on through on() are
 * switched off after each test, and changes to the player, world or settings are undone in finally
 * blocks.
 */
package com.brisarix.client.jobs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.CustomTextInstance;
import com.brisarix.client.hud.ArmorDurabilityBridge;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.mixin.BossBarHudAccessor;
import com.brisarix.client.modules.hud.EffectInfoBridge;
import com.brisarix.client.modules.hud.KeystrokesModule;
import com.brisarix.client.modules.hud.PingTabListBridge;
import com.brisarix.client.modules.hud.ReachDisplayBridge;
import com.brisarix.client.modules.hud.SaturationBridge;
import com.brisarix.client.modules.hud.TitleTweaksModule;
import com.brisarix.client.modules.hud.TotemPopBridge;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_8646;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 13-28: each HUD module draws what it shows from the stand-in world and player. */
class HudModulesTest {
    /**
     * Started and joined only once, in join.
     */
    private static Launcher game;
    private static class_310 client;
    /**
     * JUnit's default per-test instance makes this list hold only the current test's modules.
     */
    private final List<Module> enabled = new ArrayList<>();

    @BeforeAll
    static void join() throws Exception {
        game = TestGame.start();
        game.command("join");
        client = game.client;
    }

    @AfterEach
    void disable() {
        enabled.forEach(m -> m.setEnabled(false));
    }

    private Module on(String name) {
        Module module = Brisarix.modules().getModule(name).orElseThrow();
        module.setEnabled(true);
        enabled.add(module);
        return module;
    }

    /**
     * Package visible, and the cast is unchecked, so the value must already have the setting's own
     * type, such as a String for option settings.
     */
    @SuppressWarnings("unchecked")
    static <T> void set(Module module, String setting, T value) {
        ((Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(setting))
                .findFirst().orElseThrow()).setValue(value);
    }

    /**
     * Each call takes a new frame, so it must be called again after any change before that change
     * can be seen.
     */
    private static List<String> drawn() {
        return game.frame().drawnText();
    }

    private static class_746 player() {
        return client.field_1724;
    }

    @Test
    void fpsDisplayShowsTheFrameRate() {
        // The frame rate is set directly on the client and checked first with the module off, so
        // the text can only come from the module.
        client.currentFps = 144;
        assertFalse(drawn().contains("144 FPS"));
        on("FPS Display");
        assertTrue(drawn().contains("144 FPS"));
    }

    @Test
    void pingDisplayShowsTheLatencyOfTheOwnPlayerListEntry() {
        on("Ping Display");
        // The player list entry of the client's own player, looked up by its UUID.
        class_640 entry = client.method_1562().method_2871(player().method_5667());
        // The HUD element, the TAB list check and format all read this latency.
        entry.setLatency(87);
        assertTrue(drawn().contains("87 ms"));
        // What the TAB list mixin asks and draws.
        assertTrue(PingTabListBridge.shouldShowNumber());
        // format gives the bare number, without the " ms" the HUD element shows.
        assertEquals("87", PingTabListBridge.format(entry));
        // Nametag ping waits for its own setting.
        assertNull(PingTabListBridge.nametags());
    }

    @Test
    void angleDisplayShowsThePitch() {
        on("Angle Display");
        player().method_36457(45.26F);
        // 45.26 is shown to one decimal place, rounded to 45.3.
        assertTrue(drawn().contains("ANGLE 45.3°"));
    }

    @Test
    void directionShowsTheBearing() {
        on("Direction");
        // A value of -90 reads as east, at 90 degrees.
        player().method_36456(-90.0F);
        List<String> text = drawn();
        assertTrue(text.contains("E"));
        assertTrue(text.contains("90°"));
        // A boss bar in the compass's default place pushes it below the bar's title and bar.
        HudElement compass = Brisarix.hud().getElement("direction").orElseThrow();
        int x = HudLayout.pixelX(compass, client);
        int y = HudLayout.pixelY(compass, client);
        // With no boss bar, the runtime y is the layout's y unchanged.
        assertEquals(y, compass.getRuntimeY(client, x, y));
        // The accessor exposes the live boss bar map, so a bar can be put in directly.
        Map<UUID, class_345> bars = ((BossBarHudAccessor) client.field_1705.method_1740()).brisarix$getBossBars();
        class_345 bar = new class_345(UUID.randomUUID(), class_2561.method_43470("Wither"));
        bars.put(bar.uuid(), bar);
        try {
            // The first bar's title starts at y 3 and the bar ends at 17; 4 px below that is 21.
            assertEquals(21, compass.getRuntimeY(client, x, y));
        } finally {
            // Clears every bar so later frames draw none.
            bars.clear();
        }
    }

    @Test
    void keystrokesShowTheMovementKeysAndMouseButtons() {
        on("Keystrokes");
        List<String> text = drawn();
        assertTrue(text.containsAll(List.of("W", "A", "S", "D", "LMB", "RMB")), text.toString());
        // A wheel notch, as the mouse mixin records it, shows an arrow on the mouse model.
        HudElement mouse = Brisarix.hud().getElement("keystrokes_mouse").orElseThrow();
        // Captured before the scroll, so the two images differ only by what recordMouseScroll
        // caused.
        BufferedImage still = game.frame().image();
        KeystrokesModule.recordMouseScroll(1.0);
        BufferedImage scrolled = game.frame().image();
        // same is false when any pixel in the mouse element's scaled rectangle changed.
        assertFalse(same(still, scrolled, HudLayout.pixelX(mouse, client), HudLayout.pixelY(mouse, client),
                HudLayout.scaledWidth(mouse, client), HudLayout.scaledHeight(mouse, client)));
    }

    /**
     * Compares a rectangle pixel by pixel and stops at the first difference. The rectangle must
     * lie inside both images, or getRGB throws.
     */
    private static boolean same(BufferedImage a, BufferedImage b, int x, int y, int width, int height) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if (a.getRGB(i, j) != b.getRGB(i, j)) return false;
            }
        }
        return true;
    }

    @Test
    void armorDurabilityShowsTheRemainingShare() {
        Module armor = on("Armor Durability");
        set(armor, "Show Durability Number", true);
        class_1799 helmet = new class_1799(class_1802.field_8805);
        // Damaged by 300 before it is put on. The module shows the share that remains, which the
        // check below expects as 17%.
        helmet.method_7974(300);
        player().method_5673(class_1304.field_6169, helmet);
        try {
            assertTrue(drawn().contains("17%"));
            // Next to the hotbar it pushes nothing; at the top of the screen the boss bar mixin
            // moves the bars below it.
            assertEquals(0, ArmorDurabilityBridge.pushBossBarAmount());
            set(armor, "Layout Mode", "Free HUD Layout");
            HudElement element = Brisarix.hud().getElement("armor_hud").orElseThrow();
            // A normalized y of 0 puts the element on the top edge, centred across.
            element.setNormalizedPosition(0.5, 0.0);
            // The push is the element's scaled height plus a 4 pixel gap.
            assertEquals(HudLayout.scaledHeight(element, client) + 4, ArmorDurabilityBridge.pushBossBarAmount());
        } finally {
            // Emptying the slot and putting both settings back leaves the player and module as
            // they were.
            player().method_5673(class_1304.field_6169, class_1799.field_8037);
            set(armor, "Show Durability Number", false);
            set(armor, "Layout Mode", "Horizontal Hotbar");
        }
    }

    @Test
    void heartOverlayShowsTheHealthNumber() {
        Module hearts = on("Heart Overlay");
        set(hearts, "Health Number", true);
        player().method_6033(7.0F);
        try {
            // The expected text is built with the same %.1f pattern, so it reads "7.0 / 20.0" in
            // the test's locale.
            assertTrue(drawn().contains(String.format("%.1f / %.1f", 7.0F, 20.0F)));
        } finally {
            // Puts health back to 20, the maximum the text shows.
            player().method_6033(20.0F);
            set(hearts, "Health Number", false);
        }
    }

    @Test
    void totemPopCounterShowsTheUsableTotems() {
        on("Totem Pop Counter");
        // Two totems in slot 3 plus the one in the slot set next add up to the "3" expected below.
        player().method_31548().method_5447(3, new class_1799(class_1802.field_8288, 2));
        player().method_5673(class_1304.field_6171, new class_1799(class_1802.field_8288));
        try {
            game.tick(1);
            assertTrue(drawn().contains("3"));
            // An enemy's pop, as the status packet mixin records it, is counted for its nametag.
            class_746 enemy = new class_746(client.field_1687, new GameProfile(UUID.randomUUID(), "Enemy"));
            // The same player is recorded twice, and the count is still expected at 1.
            TotemPopBridge.record(enemy);
            TotemPopBridge.record(enemy);
            assertEquals(1, TotemPopBridge.enemyCount(enemy.method_5667()));
        } finally {
            player().method_31548().method_5447(3, class_1799.field_8037);
            player().method_5673(class_1304.field_6171, class_1799.field_8037);
            game.tick(1);
        }
    }

    @Test
    void reachDisplayShowsAConfirmedHitDistance() {
        on("Reach Display");
        class_746 enemy = new class_746(client.field_1687, new GameProfile(UUID.randomUUID(), "Enemy"));
        // The enemy stands 3.0 along x, written as 2.7 + 0.3, and the display is expected to read
        // 2.70.
        enemy.method_5814(2.7 + 0.3, 0.0, 0.0);
        // What the attack and confirmation mixins pass: the target entity.
        ReachDisplayBridge.captureMyAttack(enemy);
        // A captured attack alone shows nothing, and only confirmMyHit makes the distance appear.
        assertFalse(drawn().contains("2.70"));
        ReachDisplayBridge.confirmMyHit(enemy);
        assertTrue(drawn().contains("2.70"));
    }

    @Test
    void toggleSprintSprintsWhileForwardIsHeldAndShowsItsIndicator() throws Exception {
        on("Toggle Sprint");
        player().method_5728(false);
        // With sprint cleared above, pressing forward alone is enough for the player to be
        // sprinting.
        game.command("key W");
        assertTrue(player().method_5624());
        assertTrue(drawn().contains("Toggle Sprint"));
    }

    @Test
    void titleTweaksDrawsTheLiveTitle() {
        TitleTweaksModule titles = (TitleTweaksModule) on("Title Tweaks");
        // What TitleTweaksInGameHudMixin passes: vanilla's title state, then the element draws it.
        titles.updateLiveState(class_2561.method_43470("Victory"), class_2561.method_43470("Round 2"), 60, 10, 70, 20);
        // A separate 427 by 240 context holds only what the element draws, so drawnText lists just
        // the two title lines.
        class_332 context = new class_332(client, 427, 240);
        titles.getElement().renderLive(context, client, 0, 0, 255);
        assertEquals(List.of("Victory", "Round 2"), context.drawnText());
        // Clears the live title so it does not reach later frames.
        titles.clearLiveState();
    }

    @Test
    void effectInfoDrawsTimerAndPotencyOnTheEffectIcon() {
        on("Effect Info");
        // 1300 ticks at 20 per second is 65 seconds, shown as 1:05, and amplifier 1 is the second
        // level, shown as II.
        class_1293 speed = new class_1293(class_1294.field_5904, 1300, 1);
        player().method_6092(speed);
        game.tick(1);
        // What StatusEffectDecorationMixin passes: the effect and its icon position.
        class_332 context = new class_332(client, 427, 240);
        EffectInfoBridge.render(context, speed, 10, 10);
        assertEquals(List.of("1:05", "II"), context.drawnText());
    }

    @Test
    void saturationOutlinesTheShanksAndFillsTheExhaustionBar() {
        on("Saturation");
        player().method_7344().method_7580(14);
        player().method_7344().method_7581(5.0F);
        game.tick(1);
        // What the hunger bar mixin passes: the bar's top and right edge.
        class_332 context = new class_332(client, 427, 240);
        // With a top of 200 and a right edge of 300, shank i spans 291 - 8i to 299 - 8i. So shank
        // 3 starts at 267, and its outline row would begin at 269.
        SaturationBridge.renderOverShanks(context, player(), 200, 300);
        // Shank 0 (rightmost, x 291..299) is fully outlined: its top row has pixels at 293 and 294.
        assertEquals(0xFFFFC53D, context.image().getRGB(293, 200));
        // Shank 3 holds no saturation (5 fills two and a half shanks).
        assertEquals(0, context.image().getRGB(291 - 3 * 8 + 2, 200));

        // Sprinting ten blocks on the ground adds 1.0 exhaustion: a quarter of the bar under the
        // shanks, drawn from its right edge.
        player().method_24830(true);
        player().method_5728(true);
        // Five steps of 2 blocks each, with a tick after every step.
        for (int i = 1; i <= 5; i++) {
            player().method_5814(2.0 * i, 0.0, 0.0);
            game.tick(1);
        }
        SaturationBridge.renderUnderShanks(context, 200, 300);
        // 1.0 of the 4.0 step fills 81 / 4 = 20.25 pixels, rounded to 20, which covers x 280 to
        // 299 on row 204 with semi-transparent white.
        assertEquals(0x66FFFFFF, context.image().getRGB(300 - 20, 204));
        // One pixel past the 20 pixel fill is left empty.
        assertEquals(0, context.image().getRGB(300 - 21, 204));
        // Puts the player back at the origin and stops the sprint.
        player().method_5814(0.0, 0.0, 0.0);
        player().method_5728(false);
    }

    @Test
    void cooldownsShowTheTimeLeftOnAnEnderPearl() {
        on("Cooldowns");
        // No countdown text ending in "s" is drawn before the pearl has a cooldown.
        assertFalse(drawn().stream().anyMatch(s -> s.endsWith("s")));
        // A 40 tick cooldown is 2.0 seconds at 20 ticks per second.
        player().method_7357().method_7906(new class_1799(class_1802.field_8634), 40);
        assertTrue(drawn().contains("2.0s"), drawn().toString());
        // Calls the same method 40 times, matching the 40 ticks set above, so the cooldown is used
        // up before the next test.
        for (int i = 0; i < 40; i++) player().method_7357().method_7903();
    }

    @Test
    void customTextDrawsEachEnabledInstance() {
        CustomTextModule module = (CustomTextModule) Brisarix.modules().getModule("Custom Text").orElseThrow();
        // Added while the module is still off, so the text can only appear once the module is
        // turned on.
        CustomTextInstance instance = module.addInstance();
        instance.setText("Hello HUD");
        try {
            assertFalse(drawn().contains("Hello HUD"));
            on("Custom Text");
            assertTrue(drawn().contains("Hello HUD"));
            // Disabling one instance hides it even while the module is on.
            instance.setEnabled(false);
            assertFalse(drawn().contains("Hello HUD"));
        } finally {
            // Removed in the finally block so the shared module does not keep the instance.
            module.removeInstance(instance);
        }
    }

    @Test
    void scoreboardToggleRedrawsTheSidebar() {
        Module scoreboard = Brisarix.modules().getModule("Scoreboard Toggle").orElseThrow();
        // On by default, so the test uses it directly and not through on().
        assertTrue(scoreboard.isEnabled());
        class_269 board = client.field_1687.method_8428();
        class_266 kills = board.addObjective("kills", class_2561.method_43470("Kills"), null);
        board.setObjectiveSlot(class_8646.field_45157, kills);
        // Two scores give names and values to look for in the drawn text.
        board.setScore("Alice", kills, 12);
        board.setScore("Bob", kills, 7);
        try {
            List<String> text = drawn();
            assertTrue(text.containsAll(List.of("Kills", "Alice", "12", "Bob", "7")), text.toString());
            set(scoreboard, "Hide Scoreboard Values", true);
            // The in-game HUD's tick count, which the game advances every tick.
            client.field_1705.tick();
            text = drawn();
            // After the tick the names stay and the values are gone.
            assertTrue(text.contains("Alice") && !text.contains("12"), text.toString());
            // With the module off no sidebar is drawn at all, title included.
            scoreboard.setEnabled(false);
            assertFalse(drawn().contains("Kills"));
        } finally {
            set(scoreboard, "Hide Scoreboard Values", false);
            // Back on, its default, and the sidebar slot is cleared, while the objective itself
            // stays on the board.
            scoreboard.setEnabled(true);
            board.setObjectiveSlot(class_8646.field_45157, null);
        }
    }
}
