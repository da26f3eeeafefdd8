/*
 * Tests the combat and visual modules by calling the bridges and static methods their mixins call,
 * rather than going through the mixins. Results are read from the gizmos collected by
 * class_12180.takeSubmitted, from pixels of the frame image, or from plain return values. One game
 * is started in @BeforeAll, with the player at (0.5, 64, 0.5) facing +Z, so zombies placed at z
 * 1.5, 2.5, 3.0 or 9.0 are known distances straight ahead. Module settings are shared across
 * tests, so each test disables and resets its module in finally. The crosshair checks rely on the
 * screen centre being at (213, 119).
 */
package com.brisarix.client.jobs.modules;

import static com.brisarix.client.TestGame.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.combat.CombatHitboxesBridge;
import com.brisarix.client.modules.combat.CombatHitboxesModule;
import com.brisarix.client.modules.visual.CrosshairsBridge;
import com.brisarix.client.modules.visual.CrosshairsModule;
import com.brisarix.client.modules.visual.HurtCamModule;
import com.brisarix.client.modules.visual.ParticleTweakLogic;
import com.brisarix.client.modules.visual.ParticleTweaksModule;
import com.brisarix.client.modules.visual.ShieldTweaksModule;
import com.brisarix.client.modules.visual.TotemTweaksModule;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_12180;
import net.minecraft.class_12392;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_332;
import net.minecraft.class_703;
import net.minecraft.class_7172;
import net.minecraft.class_746;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
/** Combat Hitboxes, Crosshairs, Hurt Cam and the particle, totem and shield tweaks, through what their hooks call. */
class CombatJobsTest {
    private static Launcher game;
    private static class_746 player;

    /** A hostile mob. */
    static final class Zombie extends class_1308 implements class_1569 {
    }

    @BeforeAll
    static void joinAWorld() throws Exception {
        game = TestGame.start();
        game.command("join");
        player = game.client.field_1724;
        // Standing at a block centre on the x axis keeps each zombie's distance equal to its z
        // minus 0.5.
        player.method_5814(0.5, 64.0, 0.5);
        player.method_36456(0.0F); // facing +Z
    }

    /**
     * The zombie gets no world, only a position.
     */
    private static Zombie zombieAt(double x, double y, double z) {
        Zombie zombie = new Zombie();
        zombie.method_5814(x, y, z);
        return zombie;
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // Drops the alpha byte so pixel comparisons use RGB alone.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void combatHitboxesDrawsTheTargetsBoxInItsReachColour() throws Exception {
        CombatHitboxesModule hitboxes = module(CombatHitboxesModule.class);
        hitboxes.setEnabled(true);
        try {
            Zombie zombie = zombieAt(0.5, 64.0, 2.5);
            game.client.field_1692 = zombie;
            // The hitbox colour depends on reach captured by the frame hook, so the frame must run
            // after the target is set and before drawHitbox.
            game.frame(); // the frame hook captures the player's reach
            // Drains gizmos left by the frame, so the next takeSubmitted holds only this
            // drawHitbox call's output.
            class_12180.takeSubmitted();

            // EntityHitboxDebugRendererMixin: a true answer skips vanilla's own box.
            assertTrue(CombatHitboxesBridge.drawHitbox(zombie, 1.0F, false));
            List<class_12180.Gizmo> drawn = class_12180.takeSubmitted();
            class_12180.Gizmo box = drawn.getFirst();
            assertEquals("box", box.kind());
            // Min x 0.2 and max y 65.8 match a box 0.3 either side of x 0.5 and 1.8 tall from y
            // 64; the first gizmo is that box in the in-reach colour 0xFF55D65A at width 2.5.
            assertEquals(0.2, ((class_238) box.where()).field_1323, 1e-6);
            assertEquals(65.8, ((class_238) box.where()).field_1325, 1e-6);
            assertEquals(0xFF55D65A, box.style().stroke());
            assertEquals(2.5F, box.style().width());
            assertTrue(drawn.stream().anyMatch(g -> g.kind().equals("box") && g.style().stroke() == 0xFFFF0000), "eye height");
            assertTrue(drawn.stream().anyMatch(g -> g.kind().equals("line") && g.style().stroke() == 0xFF0000FF), "look line");
        } finally {
            hitboxes.setEnabled(false);
            game.client.field_1692 = null;
        }
    }

    @Test
    void crosshairsDrawsItsShapeWhereVanillaDrawsTheCrosshair() {
        CrosshairsModule crosshairs = module(CrosshairsModule.class);
        crosshairs.setEnabled(true);
        crosshairs.shape().setValue(CrosshairsModule.CROSS);
        crosshairs.color().setValue(0xFFFF0000);
        crosshairs.innerOpacity().setValue(1.0);
        try {
            // CrosshairsMixin swaps the vanilla sprite draw for the module's renderer.
            assertTrue(CrosshairsBridge.replacesCrosshair());
            class_332 context = game.frame();
            // Samples the centre before rendering, so the test can show the cross leaves its
            // centre unchanged.
            int sky = rgb(context.image(), 213, 119);
            CrosshairsBridge.render(context, game.client);
            BufferedImage image = context.image();
            // Centre at (213, 119): the right arm runs from 4 to 8 pixels out, the centre stays clear.
            assertEquals(0xFF0000, rgb(image, 218, 119));
            assertEquals(0xFF0000, rgb(image, 213, 124));
            assertEquals(sky, rgb(image, 213, 119));
            // (216, 119), 3 out and just inside the arm's start, differs from the sky because the
            // outline is drawn there.
            assertNotEquals(sky, rgb(image, 216, 119), "outline");
        } finally {
            crosshairs.setEnabled(false);
        }
    }

    @Test
    void hurtCamScalesTheTiltVanillaReads() {
        HurtCamModule hurtCam = module(HurtCamModule.class);
        DoubleSetting strength = SettingsUi.setting(hurtCam, "Shake Strength", DoubleSetting.class);
        // The damage tilt option, as HurtCamTiltMixin sees it read in the hurt tilt.
        class_7172<Double> damageTilt = new class_7172<>();
        damageTilt.method_41748(1.0);
        assertEquals(1.0, tilt(damageTilt), 1e-9);
        hurtCam.setEnabled(true);
        strength.setValue(40.0);
        try {
            // A Shake Strength of 40 gives a factor of 0.4, so 1.0 becomes 0.4, and turning Hurt
            // Tilt off makes it 0.
            assertEquals(0.4, tilt(damageTilt), 1e-6);
            SettingsUi.setting(hurtCam, "Hurt Tilt", BooleanSetting.class).setValue(false);
            assertEquals(0.0, tilt(damageTilt), 1e-9);
        } finally {
            hurtCam.setEnabled(false);
            strength.reset();
            SettingsUi.setting(hurtCam, "Hurt Tilt", BooleanSetting.class).reset();
        }
    }

    private static double tilt(class_7172<Double> option) {
        Object value = option.method_41753();
        // Only a Double value is multiplied by activeTiltFactor; with the module off the factor
        // leaves 1.0 unchanged.
        return value instanceof Double d ? d * HurtCamModule.activeTiltFactor() : (Double) value;
    }

    @Test
    void particleTweaksRepeatsHidesAndResizesParticles() {
        ParticleTweaksModule particles = module(ParticleTweaksModule.class);
        particles.setEnabled(true);
        SettingsUi.setting(particles, "Crit / Sharpness Multiplier", DoubleSetting.class).setValue(3.0);
        SettingsUi.setting(particles, "Show Explosion", BooleanSetting.class).setValue(false);
        SettingsUi.setting(particles, "Particle Size", DoubleSetting.class).setValue(2.0);
        SettingsUi.setting(particles, "Always Show Crits", BooleanSetting.class).setValue(true);
        try {
            // ParticleHitEmitterMixin repeats the hit emitter; ParticleManagerTweaksMixin hides or scales.
            assertEquals(3, ParticleTweaksModule.emitCount(class_2398.field_11205));
            assertEquals(1, ParticleTweaksModule.emitCount(class_2398.field_11236));
            assertTrue(ParticleTweaksModule.hidden(class_2398.field_11236));
            assertFalse(ParticleTweaksModule.hidden(class_2398.field_11205));
            class_703 particle = new class_703(0.0, 64.0, 0.0);
            // With Particle Size 2.0 the scale passed to method_3087 gives a box 0.4 wide in x.
            particle.method_3087(ParticleTweaksModule.scale());
            assertEquals(0.4, particle.method_3064().field_1320 - particle.method_3064().field_1323, 1e-6);

            // AlwaysCritMixin: a plain hit on the ground shows crit particles, a real crit keeps its own.
            assertTrue(ParticleTweaksModule.alwaysShowCrits());
            // With field_6017 at 0 the vanilla crit test is false, so a fake crit shows. At 1.5 it
            // turns true and the fake crit is dropped, and the finally block puts field_6017 back
            // to 0.
            assertTrue(ParticleTweakLogic.showFakeCrit(true, vanillaCrit(player)));
            player.field_6017 = 1.5;
            assertFalse(ParticleTweakLogic.showFakeCrit(true, vanillaCrit(player)));
        } finally {
            player.field_6017 = 0.0;
            particles.setEnabled(false);
            particles.getSettings().forEach(s -> s.reset());
        }
    }

    private static boolean vanillaCrit(class_1657 p) {
        // Passes the player's values in the order isVanillaCrit takes them, with false fixed in
        // the fifth place.
        return ParticleTweakLogic.isVanillaCrit(p.field_6017, p.method_24828(), p.method_6101(), p.method_5799(),
                false, p.method_5765(), p.method_5624());
    }

    @Test
    void totemAndShieldTweaksSizeTheHeldItems() {
        TotemTweaksModule totems = (TotemTweaksModule) Brisarix.modules().getModule("Totem Tweaks").orElseThrow();
        ShieldTweaksModule shields = (ShieldTweaksModule) Brisarix.modules().getModule("Shield Tweaks").orElseThrow();
        totems.setEnabled(true);
        shields.setEnabled(true);
        totems.getTotemSizeSetting().setValue(1.5);
        totems.getTotemHeightSetting().setValue(-0.5);
        totems.getParticleSizeSetting().setValue(0.5);
        totems.getShowLocalTotemParticlesSetting().setValue(false);
        shields.getShieldSizeSetting().setValue(0.6);
        try {
            // HeldItemRendererMixin reads size and height; the totem particle hooks read the rest.
            assertEquals(1.5F, totems.getHeldTotemScale());
            assertEquals(-0.5, totems.getTotemHeight());
            assertEquals(0.6, shields.getShieldSize(), 1e-9);
            assertEquals(0.5, totems.getParticleSize());
            assertFalse(totems.isShowLocalTotemParticles());
        } finally {
            totems.setEnabled(false);
            shields.setEnabled(false);
            totems.getSettings().forEach(s -> s.reset());
            shields.getSettings().forEach(s -> s.reset());
        }
    }
    @Test
    void hitboxesFollowTheirCategoryAndColourRules() {
        CombatHitboxesModule hitboxes = module(CombatHitboxesModule.class);
        // With the module off drawHitbox returns false and vanilla keeps its own box.
        Zombie zombie = zombieAt(0.5, 64.0, 2.5);
        // Off, or the integrated server's own call: vanilla draws its box.
        assertFalse(CombatHitboxesBridge.drawHitbox(zombie, 1.0F, false));
        hitboxes.setEnabled(true);
        try {
            // Even with the module on, a call whose last argument is true leaves vanilla's box.
            assertFalse(CombatHitboxesBridge.drawHitbox(zombie, 1.0F, true));
            class_12180.takeSubmitted();
            // A hidden category (passive mobs by default) still replaces vanilla, with nothing drawn.
            assertTrue(CombatHitboxesBridge.drawHitbox(new class_1308(), 1.0F, false));
            assertTrue(class_12180.takeSubmitted().isEmpty());

            // Only the targeted entity gets a reach colour, and only after the frame hook ran.
            game.client.field_1692 = zombie;
            game.frame();
            Zombie other = zombieAt(0.5, 64.0, 1.5);
            // A non-target zombie 1 block ahead and the target moved 8.5 blocks ahead both get
            // 0xFFE8323C, not the in-reach colour.
            CombatHitboxesBridge.drawHitbox(other, 1.0F, false);
            assertEquals(0xFFE8323C, class_12180.takeSubmitted().getFirst().style().stroke());
            zombie.method_5814(0.5, 64.0, 9.0);
            CombatHitboxesBridge.drawHitbox(zombie, 1.0F, false);
            assertEquals(0xFFE8323C, class_12180.takeSubmitted().getFirst().style().stroke());

            // A held spear's band wins where it overlaps melee reach.
            class_1799 spear = new class_1799(class_1802.field_8802);
            // Gives the held item a field_64680 component of (2.0, 4.5, 0.0) and puts it in the
            // field_6173 slot. The target is then 2.5 blocks ahead and the frame recaptures reach,
            // so the hitbox takes 0xFFE8A93D.
            spear.method_57379(class_9334.field_64680, new class_12392(2.0F, 4.5F, 0.0F));
            player.method_5673(class_1304.field_6173, spear);
            zombie.method_5814(0.5, 64.0, 3.0);
            game.frame();
            CombatHitboxesBridge.drawHitbox(zombie, 1.0F, false);
            assertEquals(0xFFE8A93D, class_12180.takeSubmitted().getFirst().style().stroke());

            // The hurt flash wins over every reach colour.
            hitboxes.hurtFlash().setValue(true);
            // With Hurt Flash on and field_6235 at 5, the stroke becomes 0xFFFF00FF regardless of
            // reach.
            zombie.field_6235 = 5;
            CombatHitboxesBridge.drawHitbox(zombie, 1.0F, false);
            assertEquals(0xFFFF00FF, class_12180.takeSubmitted().getFirst().style().stroke());

            // hideStuckArrows is false by default, becomes true with the setting on, and is false
            // again once the module is off, even before the settings are reset.
            assertFalse(CombatHitboxesBridge.hideStuckArrows());
            hitboxes.hideStuckArrows().setValue(true);
            assertTrue(CombatHitboxesBridge.hideStuckArrows());
        } finally {
            hitboxes.setEnabled(false);
            hitboxes.getSettings().forEach(s -> s.reset());
            player.method_5673(class_1304.field_6173, class_1799.field_8037);
            game.client.field_1692 = null;
        }
        assertFalse(CombatHitboxesBridge.hideStuckArrows());
    }

    @Test
    void aSavedNearThicknessBecomesTheLineThickness() {
        CombatHitboxesModule hitboxes = module(CombatHitboxesModule.class);
        // A saved "Line Thickness (Near)" alone sets the thickness to 4.0; when "Line Thickness"
        // is also present, 1.5 wins.
        ConfigManager.applyModuleSettings(hitboxes,
                JsonParser.parseString("{\"Line Thickness (Near)\": 4.0}").getAsJsonObject());
        assertEquals(4.0, hitboxes.lineThickness().getValue());
        ConfigManager.applyModuleSettings(hitboxes,
                JsonParser.parseString("{\"Line Thickness (Near)\": 4.0, \"Line Thickness\": 1.5}").getAsJsonObject());
        assertEquals(1.5, hitboxes.lineThickness().getValue());
        // Resets the shared setting so 1.5 does not carry into later tests.
        hitboxes.lineThickness().reset();
    }

    @Test
    void theTargetIndicatorMarksPlayersAndOnlyTheMobsAskedFor() {
        CrosshairsModule crosshairs = module(CrosshairsModule.class);
        crosshairs.setEnabled(true);
        crosshairs.shape().setValue(CrosshairsModule.DOT);
        crosshairs.indicatorColor().setValue(0xFF00FF00);
        try {
            game.client.field_1692 = zombieAt(0.5, 64.0, 2.5);
            // A zombie target gets no bracket under the default target setting, but gets the green
            // indicator once mobs are included.
            assertEquals(0, bracketPixel());
            crosshairs.indicatorTargets().setValue(CrosshairsModule.PLAYERS_AND_MOBS);
            assertEquals(0x00FF00, bracketPixel());

            // A second player object, with a random id, serves as a player target, which PLAYERS
            // alone is enough to mark.
            game.client.field_1692 = new class_746(game.client.field_1687,
                    new GameProfile(UUID.randomUUID(), "Rival"));
            crosshairs.indicatorTargets().setValue(CrosshairsModule.PLAYERS);
            assertEquals(0x00FF00, bracketPixel());
            // Tint recolours the crosshair itself and draws no brackets.
            crosshairs.indicatorType().setValue("Tint crosshair");
            class_332 context = game.frame();
            CrosshairsBridge.render(context, game.client);
            assertEquals(0x00FF00, rgb(context.image(), 213, 119));
            assertEquals(0, bracketPixel());
        } finally {
            crosshairs.setEnabled(false);
            crosshairs.getSettings().forEach(s -> s.reset());
            game.client.field_1692 = null;
        }
    }

    /** The top-left bracket pixel (3 left and 3 up of the centre): 0 while it shows the sky. */
    private static int bracketPixel() {
        // Samples (210, 116) on a fresh frame before and after rendering; a drawn pixel the same
        // colour as the sky would also read as 0.
        class_332 context = game.frame();
        int sky = rgb(context.image(), 210, 116);
        CrosshairsBridge.render(context, game.client);
        int now = rgb(context.image(), 210, 116);
        return now == sky ? 0 : now;
    }

    @Test
    void particleTweaksOffLeavesVanillaParticles() {
        ParticleTweaksModule particles = module(ParticleTweaksModule.class);
        SettingsUi.setting(particles, "Show Crit", BooleanSetting.class).setValue(false);
        SettingsUi.setting(particles, "Crit / Sharpness Multiplier", DoubleSetting.class).setValue(5.0);
        try {
            // With the module off its settings change nothing: nothing is hidden, the count stays
            // at 1 and the scale at 1.0.
            assertFalse(ParticleTweaksModule.hidden(class_2398.field_11205));
            assertEquals(1, ParticleTweaksModule.emitCount(class_2398.field_11205));
            assertEquals(1.0F, ParticleTweaksModule.scale());
            particles.setEnabled(true);
            assertTrue(ParticleTweaksModule.hidden(class_2398.field_11205));
            // Once enabled, Show Crit off hides field_11205, and the multiplier of 5 also applies
            // to field_11208.
            assertEquals(5, ParticleTweaksModule.emitCount(class_2398.field_11208));
        } finally {
            particles.setEnabled(false);
            particles.getSettings().forEach(s -> s.reset());
        }
    }
    @Test
    void eachCrosshairShapeDrawsItsOwnMarks() {
        CrosshairsModule crosshairs = module(CrosshairsModule.class);
        crosshairs.setEnabled(true);
        crosshairs.color().setValue(0xFFFF0000);
        // With the outline off, any pure red pixel comes from the shape itself.
        crosshairs.outline().setValue(false);
        crosshairs.innerOpacity().setValue(1.0);
        try {
            // T-shape: no arm above the centre (213, 119).
            BufferedImage t = crosshair(crosshairs, CrosshairsModule.T_SHAPE);
            assertEquals(0xFF0000, rgb(t, 213, 124));
            assertNotEquals(0xFF0000, rgb(t, 213, 114));
            // Circle: a one-pixel ring 5 pixels out, nothing at the centre.
            BufferedImage circle = crosshair(crosshairs, CrosshairsModule.CIRCLE);
            assertEquals(0xFF0000, rgb(circle, 218, 119));
            assertEquals(0xFF0000, rgb(circle, 213, 114));
            assertNotEquals(0xFF0000, rgb(circle, 216, 119));
            assertNotEquals(0xFF0000, rgb(circle, 213, 119));
            // Dot: the centre dot alone.
            BufferedImage dot = crosshair(crosshairs, CrosshairsModule.DOT);
            assertEquals(0xFF0000, rgb(dot, 213, 119));
            assertNotEquals(0xFF0000, rgb(dot, 218, 119));
        } finally {
            crosshairs.setEnabled(false);
            crosshairs.getSettings().forEach(s -> s.reset());
        }
    }

    private static BufferedImage crosshair(CrosshairsModule crosshairs, String shape) {
        // Each call uses a fresh frame, so one shape's marks never remain in the next image.
        crosshairs.shape().setValue(shape);
        class_332 context = game.frame();
        CrosshairsBridge.render(context, game.client);
        return context.image();
    }
}
