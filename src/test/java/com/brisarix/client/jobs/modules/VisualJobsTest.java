package com.brisarix.client.jobs.modules;

import static com.brisarix.client.TestGame.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.render.ZoomModule;
import com.brisarix.client.modules.visual.AltHiderModule;
import com.brisarix.client.modules.visual.BlockOutlineModule;
import com.brisarix.client.modules.visual.EnchantGlintBridge;
import com.brisarix.client.modules.visual.EnchantGlintModule;
import com.brisarix.client.modules.visual.FireOverlayComposition;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.visual.NametagsModule;
import com.brisarix.client.modules.visual.TotemHighlighterModule;
import com.google.gson.JsonParser;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12074;
import net.minecraft.class_12180;
import net.minecraft.class_124;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_265;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
/** Zoom, Block Outline, Fire Tweak, Enchant Glint, Nametags, Alt Hider and the two highlighters. */
class VisualJobsTest {
    private static Launcher game;
    private static class_746 player;

    @BeforeAll
    static void joinAWorld() throws Exception {
        game = TestGame.start();
        game.command("join");
        player = game.client.field_1724;
    }

    private static double sensitivity() {
        return game.client.field_1690.method_42495().method_41753();
    }

    /** Frames, a few milliseconds apart, until the zoomed FOV the game would render settles on {@code fov}. */
    private static void framesUntil(double fov) throws InterruptedException {
        for (int i = 0; i < 40 && ZoomModule.renderedFov(70.0, true) != fov; i++) {
            Thread.sleep(40);
            game.frame();
        }
        assertEquals(fov, ZoomModule.renderedFov(70.0, true));
    }

    @Test
    void zoomOnCEasesTheFovDownWhileHeldAndBackOnRelease() throws Exception {
        ZoomModule zoom = module(ZoomModule.class);
        zoom.setEnabled(true);
        try {
            assertEquals(GLFW.GLFW_KEY_C, Brisarix.keybinds().getBinding(zoom));
            double sensitivity = sensitivity();
            // KeybindManager.tick on C's down edge.
            zoom.onKeyPress();
            game.frame();
            Thread.sleep(30);
            game.frame();
            double easing = ZoomModule.renderedFov(70.0, true);
            assertTrue(easing > 30.0 && easing < 70.0, "eased: " + easing);
            // ZoomFovMixin asks for the zoomed FOV only where vanilla applies FOV changes.
            assertEquals(70.0, ZoomModule.renderedFov(70.0, false));
            framesUntil(30.0);
            assertTrue(ZoomModule.shouldHideHands());
            assertEquals(sensitivity * 30.0 / 70.0, sensitivity(), 1e-9);

            // ... and on its up edge.
            zoom.onKeyRelease();
            framesUntil(70.0);
            assertFalse(ZoomModule.shouldHideHands());
            assertEquals(sensitivity, sensitivity());
        } finally {
            zoom.setEnabled(false);
        }
    }

    @Test
    void blockOutlineDrawsTheTargetedBlockInItsOwnColours() {
        BlockOutlineModule outline = module(BlockOutlineModule.class);
        class_12074 target = new class_12074(new class_2338(3, 64, -2), false, false,
                new class_265(List.of(new class_238(0, 0, 0, 1, 0.5, 1))));
        WorldRenderContext context = new WorldRenderContext() { };
        class_12180.takeSubmitted();
        assertTrue(WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(context, target));
        outline.setEnabled(true);
        outline.opacity().setValue(0.5);
        try {
            // false: the vanilla outline is skipped.
            assertFalse(WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(context, target));
            List<class_12180.Gizmo> drawn = class_12180.takeSubmitted();
            assertEquals(1, drawn.size());
            class_238 box = (class_238) drawn.getFirst().where();
            assertEquals(3.0, box.field_1323);
            assertEquals(64.5, box.field_1325);
            assertEquals(-1.0, box.field_1324);
            assertEquals(0x80E8323C, drawn.getFirst().style().stroke());
            assertEquals(2.0F, drawn.getFirst().style().width());
            assertNull(drawn.getFirst().style().fill());
        } finally {
            outline.setEnabled(false);
            outline.opacity().reset();
        }
    }

    @Test
    void fireTweakLowersAndFadesTheFireOverlay() {
        FireTweakModule fire = module(FireTweakModule.class);
        fire.getOpacitySetting().setValue(0.5);
        fire.getFireHeightSetting().setValue(0.5);
        // InGameOverlayRendererMixin: the overlay's Y translation and its colour's alpha.
        assertEquals(-0.3F, FireOverlayComposition.adjustedY(-0.3F, FireTweakModule.activeVerticalPosition()));
        fire.setEnabled(true);
        try {
            assertEquals(-0.675F, FireOverlayComposition.adjustedY(-0.3F, FireTweakModule.activeVerticalPosition()), 1e-6);
            assertEquals(0.45F, FireOverlayComposition.adjustedAlpha(0.9F, FireTweakModule.activeOpacity()), 1e-6);
        } finally {
            fire.setEnabled(false);
            fire.getSettings().forEach(s -> s.reset());
        }
    }

    @Test
    void enchantGlintHandsItsSpeedAndDirectionToTheGlintMatrix() {
        EnchantGlintModule glint = module(EnchantGlintModule.class);
        SettingsUi.setting(glint, "Speed", DoubleSetting.class).setValue(2.5);
        glint.directionSetting().setValue(90.0);
        // TextureTransformMixin keeps vanilla's matrix while no module is active.
        assertNull(EnchantGlintBridge.active());
        glint.setEnabled(true);
        try {
            assertSame(glint, EnchantGlintBridge.active());
            assertEquals(2.5, EnchantGlintBridge.active().speed());
            assertEquals(90.0, EnchantGlintBridge.active().direction());
        } finally {
            glint.setEnabled(false);
            glint.getSettings().forEach(s -> s.reset());
        }
    }

    @Test
    void nametagsAndAltHiderShowYourOwnTagUnderAnotherName() {
        NametagsModule nametags = module(NametagsModule.class);
        AltHiderModule altHider = module(AltHiderModule.class);
        SettingsUi.setting(altHider, "Spoofed Name", StringSetting.class).setValue("Hidden");
        game.client.field_1690.method_31043(class_5498.field_26665);
        assertFalse(NametagsModule.shouldRenderLocalName());
        nametags.setEnabled(true);
        altHider.setEnabled(true);
        try {
            // PlayerEntityRendererMixin: your own tag shows in third person, under the spoofed name.
            assertTrue(NametagsModule.shouldRenderLocalName());
            assertFalse(game.client.field_1690.method_31044().method_31034());
            assertEquals("Hidden", AltHiderModule.replaceVisibleName(player.method_5476()).getString());

            // MessageHandlerMixin: your own chat line; another player's keeps its text.
            AltHiderModule.beginChatSender(player.method_5667());
            class_2561 line = class_2561.method_43470("<Player> hi Player");
            assertEquals("<Hidden> hi Hidden", (AltHiderModule.isCurrentChatSenderLocal()
                    ? AltHiderModule.replaceVisibleName(line) : line).getString());
            AltHiderModule.endChatSender();
            AltHiderModule.beginChatSender(UUID.randomUUID());
            assertFalse(AltHiderModule.isCurrentChatSenderLocal());
            AltHiderModule.endChatSender();
        } finally {
            nametags.setEnabled(false);
            altHider.setEnabled(false);
            game.client.field_1690.method_31043(class_5498.field_26664);
        }
    }

    /** A container screen with the given stacks in a row of slots at (8 + 18i, 18). */
    private static class_465<class_1703> containerWith(class_1799... stacks) {
        class_1703 handler = new class_1703();
        for (int i = 0; i < stacks.length; i++) {
            class_1735 slot = new class_1735(i, 8 + 18 * i, 18);
            slot.method_7673(stacks[i]);
            handler.field_7761.add(slot);
        }
        return new class_465<>(handler, class_2561.method_43470("Chest"));
    }

    private static int[] rgb(BufferedImage image, int x, int y) {
        int c = image.getRGB(x, y);
        return new int[]{c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF};
    }

    @Test
    void theTotemHighlighterFillsTotemSlotsInAContainer() {
        TotemHighlighterModule totems = module(TotemHighlighterModule.class);
        totems.setEnabled(true);
        try {
            game.client.method_1507(containerWith(new class_1799(class_1802.field_8288), new class_1799(class_1802.field_8802)));
            BufferedImage image = game.frame().image();
            int[] totem = rgb(image, 15, 25);
            assertTrue(totem[0] > 100 && totem[2] < 40, "gold over the totem slot");
            assertEquals(image.getRGB(5, 25), image.getRGB(33, 25), "nothing over the sword slot");
        } finally {
            totems.setEnabled(false);
            game.client.method_1507(null);
        }
    }

    @Test
    void theItemHighlighterFillsTheItemsPickedInItsList() {
        ItemHighlighterModule items = module(ItemHighlighterModule.class);
        items.setEnabled(true);
        try {
            ItemHighlighterModule.SelectorItem mace = items.getItemsForCategory("PVP Items", "mace").getFirst();
            items.addItem(mace);
            items.setItemColor(mace.selectionId(), 0xFF00FF00);
            game.client.method_1507(containerWith(new class_1799(class_1802.field_8802), new class_1799(class_1802.field_49814)));
            BufferedImage image = game.frame().image();
            assertEquals(0x00FF00, image.getRGB(33, 25) & 0xFFFFFF);
            assertEquals(image.getRGB(5, 25), image.getRGB(15, 25));
        } finally {
            items.setEnabled(false);
            game.client.method_1507(null);
        }
    }
    @Test
    void zoomTogglesHandsTheWheelBackAndEndsWhenAScreenOpens() throws Exception {
        ZoomModule zoom = module(ZoomModule.class);
        double sensitivity = sensitivity();
        // Off: C does nothing and the wheel stays the game's (MouseMixin).
        zoom.onKeyPress();
        game.frame();
        assertEquals(70.0, ZoomModule.renderedFov(70.0, true));
        assertFalse(ZoomModule.handleScroll(1.0));
        zoom.onKeyRelease();

        zoom.setEnabled(true);
        SettingsUi.setting(zoom, "Smooth Zoom", BooleanSetting.class).setValue(false);
        SettingsUi.setting(zoom, "Zoom Mode", OptionSetting.class).setValue("Toggle");
        try {
            zoom.onKeyPress();
            zoom.onKeyRelease();
            game.frame();
            assertEquals(30.0, ZoomModule.renderedFov(70.0, true));
            // While zooming the wheel moves the target 3 degrees a notch, within 10..70.
            assertTrue(ZoomModule.handleScroll(2.0));
            game.frame();
            assertEquals(24.0, ZoomModule.renderedFov(70.0, true));
            ZoomModule.handleScroll(100.0);
            game.frame();
            assertEquals(10.0, ZoomModule.renderedFov(70.0, true));

            // A screen ends the session at once, gives the sensitivity back and keeps the wheel,
            // frame after frame; closing it resumes the toggled zoom.
            game.client.method_1507(new class_465<>(new class_1703(), class_2561.method_43470("Chest")));
            for (int frame = 0; frame < 2; frame++) {
                game.frame();
                assertEquals(70.0, ZoomModule.renderedFov(70.0, true));
                assertEquals(sensitivity, sensitivity());
                assertFalse(ZoomModule.handleScroll(1.0));
            }
            game.client.method_1507(null);
            game.frame();
            assertEquals(30.0, ZoomModule.renderedFov(70.0, true));
            zoom.onKeyPress(); // toggles off
            game.frame();
            assertEquals(70.0, ZoomModule.renderedFov(70.0, true));
            assertEquals(sensitivity, sensitivity());
        } finally {
            game.client.method_1507(null);
            zoom.setEnabled(false);
            zoom.getSettings().forEach(s -> s.reset());
        }
    }

    @Test
    void blockOutlineFillsOnlyWhenAskedAndLeavesEmptyShapesToVanilla() {
        BlockOutlineModule outline = module(BlockOutlineModule.class);
        outline.setEnabled(true);
        outline.filled().setValue(true);
        try {
            class_12180.takeSubmitted();
            class_12074 air = new class_12074(new class_2338(0, 64, 0), false, false, new class_265(List.of()));
            assertTrue(outline.handleBeforeOutline(new WorldRenderContext() { }, air));
            assertTrue(class_12180.takeSubmitted().isEmpty());

            class_12074 stairs = new class_12074(new class_2338(0, 64, 0), false, false, new class_265(List.of(
                    new class_238(0, 0, 0, 1, 0.5, 1), new class_238(0, 0.5, 0.5, 1, 1, 1))));
            assertFalse(outline.handleBeforeOutline(new WorldRenderContext() { }, stairs));
            List<class_12180.Gizmo> drawn = class_12180.takeSubmitted();
            assertEquals(2, drawn.size());
            assertEquals(0x40E8323C, drawn.get(1).style().fill());
            assertEquals(0xFFE8323C, drawn.get(1).style().stroke());
        } finally {
            outline.setEnabled(false);
            outline.getSettings().forEach(s -> s.reset());
        }
    }

    @Test
    void aSavedFireOffsetBecomesAFireHeight() {
        FireTweakModule fire = module(FireTweakModule.class);
        ConfigManager.applyModuleSettings(fire, JsonParser
                .parseString("{\"Fire Opacity\": 0.3, \"Fire Height / Vertical Position\": -0.375}").getAsJsonObject());
        assertEquals(0.3, fire.getOpacitySetting().getValue());
        assertEquals(0.5, fire.getFireHeightSetting().getValue(), 1e-9);
        ConfigManager.applyModuleSettings(fire, JsonParser
                .parseString("{\"Fire Height\": 0.8, \"Fire Height / Vertical Position\": -0.75}").getAsJsonObject());
        assertEquals(0.8, fire.getFireHeightSetting().getValue(), 1e-9);
        fire.getSettings().forEach(s -> s.reset());
    }

    @Test
    void anUnusableSpoofedNameKeepsTheRealOneAndStylesSurvive() {
        AltHiderModule altHider = module(AltHiderModule.class);
        StringSetting spoofed = SettingsUi.setting(altHider, "Spoofed Name", StringSetting.class);
        altHider.setEnabled(true);
        try {
            class_2561 line = class_2561.method_43470("Player joined");
            for (String bad : new String[]{"", "two words", "ThisNameIsTooLong", "be\u0007ll"}) {
                spoofed.setValue(bad);
                assertSame(line, AltHiderModule.replaceVisibleName(line), bad);
            }
            spoofed.setValue("  Ghost  ");
            class_2561 styled = class_2561.method_43470("[").method_10852(class_2561.method_43470("Player")
                    .method_27692(class_124.field_1061)).method_10852(class_2561.method_43470("]"));
            class_2561 replaced = AltHiderModule.replaceVisibleName(styled);
            assertEquals("[Ghost]", replaced.getString());
            List<class_2561> parts = replaced.method_36136(class_2583.field_24360);
            assertEquals(styled.method_36136(class_2583.field_24360).get(1).method_10866(), parts.get(1).method_10866());
            // Text without your name is left alone.
            class_2561 other = class_2561.method_43470("Rival joined");
            assertSame(other, AltHiderModule.replaceVisibleName(other));
        } finally {
            altHider.setEnabled(false);
            spoofed.reset();
        }
    }

    @Test
    void highlightsMatchExactPotionsAndOldListsMigrate() {
        ItemHighlighterModule items = new ItemHighlighterModule();
        items.setEnabled(true);
        ItemHighlighterModule.SelectorItem strength = items.getItemsForCategory("Potions", "").stream()
                .filter(c -> c.selectionId().equals("minecraft:potion#drinkable:strength")).findFirst().orElseThrow();
        items.addItem(strength);
        game.client.method_1507(containerWith(
                class_1844.method_57400(class_1802.field_8574, class_1847.field_8978),
                class_1844.method_57400(class_1802.field_8574, class_1847.field_9005)));
        try {
            class_332 context = game.frame();
            items.onAfterBackground(game.client.field_1755, context, 0, 0, 1.0F);
            BufferedImage image = context.image();
            assertTrue(rgb(image, 15, 25)[0] > 100, "the strength potion");
            assertEquals(image.getRGB(5, 25), image.getRGB(33, 25), "not the swiftness potion");
        } finally {
            game.client.method_1507(null);
        }

        // The old comma list: plain items stay on, broad potion ids come back off, lingering ones go.
        ItemHighlighterModule legacy = new ItemHighlighterModule();
        SettingsUi.setting(legacy, "Highlighted Items", StringSetting.class)
                .setValue("minecraft:mace, minecraft:potion,minecraft:lingering_potion,not an id");
        assertEquals(List.of(new ItemHighlighterModule.SelectedItem("minecraft:mace", true, 0x80FFD700),
                new ItemHighlighterModule.SelectedItem("legacy-broad:minecraft:potion", false, 0x80FFD700)),
                legacy.getSelectedItems());
        assertEquals("", SettingsUi.setting(legacy, "Highlighted Items", StringSetting.class).getValue());

        // Broken entries of the current list are skipped; the first of a repeated id wins.
        ItemHighlighterModule saved = new ItemHighlighterModule();
        SettingsUi.setting(saved, "Selected Items", StringSetting.class)
                .setValue("minecraft:mace|true|255,minecraft:mace|false|0,|true|1,minecraft:shield|true|red,minecraft:elytra|yes|7");
        assertEquals(List.of(new ItemHighlighterModule.SelectedItem("minecraft:mace", true, 255),
                new ItemHighlighterModule.SelectedItem("minecraft:elytra", false, 7)), saved.getSelectedItems());
    }
}
