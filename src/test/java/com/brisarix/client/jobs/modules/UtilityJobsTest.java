/*
 * Integration tests for the client's chat, mouse, inventory, tooltip, perspective, Better F3 and
 * Fake Coordinates modules, run against one shared test game that joins a world once before any
 * test runs. Each test drives a module through the same bridge or static entry point its mixin
 * would call, then checks the visible result: chat lines, logged slot clicks, the chosen scale
 * factor, tooltip lines and preview panels, camera angles, or drawn debug text. Tests switch
 * modules on and change settings, so each one restores module state, key flags and open screens in
 * a finally block to keep the shared game neutral for the next test.
 */
package com.brisarix.client.jobs.modules;

import static com.brisarix.client.TestGame.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.f3.BetterF3Hud;
import com.brisarix.client.f3.BetterF3State;
import com.brisarix.client.f3.FakeCoords;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.utility.ChatTweaksModule;
import com.brisarix.client.modules.utility.ContainerTooltipsModule;
import com.brisarix.client.modules.utility.InventoryGuiTweakBridge;
import com.brisarix.client.modules.utility.InventoryGuiTweakModule;
import com.brisarix.client.modules.utility.MouseTweaksBridge;
import com.brisarix.client.modules.utility.MouseTweaksModule;
import com.brisarix.client.modules.utility.NoItemClicksBridge;
import com.brisarix.client.modules.utility.NoItemClicksModule;
import com.brisarix.client.modules.utility.PerspectiveBridge;
import com.brisarix.client.modules.utility.PerspectiveModule;
import com.brisarix.client.modules.visual.AltHiderModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;
import com.brisarix.client.tooltip.ContainerPreview;
import com.brisarix.client.tooltip.ContainerTooltips;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.minecraft.class_1041;
import net.minecraft.class_11580;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2591;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_5498;
import net.minecraft.class_5632;
import net.minecraft.class_5684;
import net.minecraft.class_746;
import net.minecraft.class_9288;
import net.minecraft.class_9334;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
/** Chat, Mouse and inventory tweaks, Container ToolTips, Perspective, Better F3 and Fake Coordinates. */
class UtilityJobsTest {
    /**
     * Shared by every test: started once in joinAWorld and never replaced.
     */
    private static Launcher game;
    /**
     * Cached after the first join; betterF3OpensOnJoinAndShowsTheFakeCoordinates rejoins the world
     * and refreshes it, because the rejoined world may hold a new player object.
     */
    private static class_746 player;

    /**
     * Runs once per class, so all tests must leave the world joined and the module state as they
     * found it.
     */
    @BeforeAll
    static void joinAWorld() throws Exception {
        game = TestGame.start();
        game.command("join");
        player = game.client.field_1724;
    }

    /** ChatHud.addMessage as ChatTweaksMixin hooks it; {@code lines} holds the visible lines, newest first. */
    private static void receive(List<class_2561> lines, class_2561 message) {
        ChatTweaksModule module = ChatTweaksModule.active();
        class_2561 shown = message;
        if (module != null) {
            shown = module.highlightIncoming(message);
            if (module.isStacking()) {
                if (lines.isEmpty()) module.resetStack();
                int count = module.push(message.getString());
                if (count > 1) lines.removeFirst();
                shown = ChatTweaksModule.withCount(shown, count);
            }
        }
        lines.addFirst(shown);
    }

    /**
     * Stacking checks the count suffix withCount adds; highlighting checks that the player's own
     * name, "player" here, gets its own styled part.
     */
    @Test
    void chatTweaksStacksRepeatsAndHighlightsYourName() {
        ChatTweaksModule chat = module(ChatTweaksModule.class);
        chat.setEnabled(true);
        // Ping Sound is switched on so the mention can be checked through the sound count below.
        SettingsUi.setting(chat, "Ping Sound", BooleanSetting.class).setValue(true);
        try {
            List<class_2561> lines = new ArrayList<>();
            receive(lines, class_2561.method_43470("<Rival> gg"));
            receive(lines, class_2561.method_43470("<Rival> gg"));
            receive(lines, class_2561.method_43470("<Rival> gg"));
            // The two repeats each replaced the line before them, so a single line remains.
            assertEquals(1, lines.size());
            assertEquals("<Rival> gg x3", lines.getFirst().getString());

            int before = game.client.method_1483().method_20305().length();
            receive(lines, class_2561.method_43470("<Rival> nice one, player!"));
            class_2561 mention = lines.getFirst();
            assertEquals("<Rival> nice one, player!", mention.getString());
            // method_36136 splits the line into parts by style, which isolates the highlighted
            // name as one part.
            class_2561 name = mention.method_36136(class_2583.field_24360).stream()
                    .filter(part -> part.getString().equals("player")).findFirst().orElseThrow();
            assertEquals(0xFFD54A, name.method_10866().color());
            // With Ping Sound on, the mention is expected to leave method_20305 reporting exactly
            // one sound.
            assertEquals("Sounds: 1", game.client.method_1483().method_20305());
        } finally {
            chat.setEnabled(false);
            // Resetting every setting turns Ping Sound back off for later tests.
            chat.getSettings().forEach(s -> s.reset());
        }
    }

    /** A container screen whose hovered slot and slot clicks can be seen. */
    static final class Chest extends class_465<class_1703> {
        /**
         * A log of every slot click as "slotId:button:actionType", kept instead of acting on the
         * container.
         */
        final List<String> clicks = new ArrayList<>();

        /**
         * Slot i sits at x = 8 + 18 * i, y = 18, so three stacks give slots at x 8, 26 and 44.
         */
        Chest(class_1799... stacks) {
            super(new class_1703(), class_2561.method_43470("Chest"));
            for (int i = 0; i < stacks.length; i++) {
                class_1735 slot = new class_1735(i, 8 + 18 * i, 18);
                slot.method_7673(stacks[i]);
                field_2797.field_7761.add(slot);
            }
        }

        /**
         * Sets the hovered slot field directly, so a test picks the slot without depending on
         * where the mouse is.
         */
        void hover(int index) {
            field_2787 = field_2797.field_7761.get(index);
        }

        /**
         * Records the click and does nothing else, so the container never changes during a test.
         */
        @Override
        protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
            clicks.add(slotId + ":" + button + ":" + actionType);
        }
    }

    /**
     * The click goes through MouseTweaksBridge while the chest is the open screen, and the chest's
     * log shows what it sent.
     */
    @Test
    void mouseTweaksDropsTheHoveredItemWithAMouseBoundDropKey() {
        // Mouse Tweaks starts on; bind Drop to the middle button as the controls screen would.
        game.client.field_1690.field_1869.method_1422(class_3675.class_307.field_1672.method_1447(2));
        // Slot 1 holds the stack that is later dropped.
        Chest chest = new Chest(new class_1799(class_1802.field_8288), new class_1799(class_1802.field_8802));
        game.client.method_1507(chest);
        try {
            chest.hover(1);
            // MouseDropKeyMixin hands the finished click to the module.
            MouseTweaksBridge.handleInventoryClick(chest, new class_11909(40, 25, new class_11910(2, 0)));
            assertEquals(List.of("1:0:" + class_1713.field_7795), chest.clicks);
            // With the test client's ctrl flag set, the same click is sent with button 1 instead.
            game.client.ctrlDown = true;
            MouseTweaksBridge.handleInventoryClick(chest, new class_11909(40, 25, new class_11910(2, 0)));
            assertEquals("1:1:" + class_1713.field_7795, chest.clicks.getLast());
            // A left click is no Drop click.
            MouseTweaksBridge.handleInventoryClick(chest, new class_11909(40, 25, new class_11910(0, 0)));
            // Still two entries, so the left click added nothing.
            assertEquals(2, chest.clicks.size());
            // Shift is read from GLFW, which answers "released" here: a drag stays the screen's.
            assertFalse(MouseTweaksBridge.handleDrag(chest, new class_11909(15, 25, new class_11910(0, 0))));
        } finally {
            game.client.ctrlDown = false;
            // method_1429 gives the binding's default key, which undoes the middle-button binding
            // for later tests.
            game.client.field_1690.field_1869.method_1422(game.client.field_1690.field_1869.method_1429());
            game.client.method_1507(null);
        }
    }

    /**
     * Button numbers are passed straight to blocksButton: 0 is blocked by default once the module
     * is on, and others only after setProtected.
     */
    @Test
    void noItemClicksBlocksTheChosenButtons() {
        NoItemClicksModule noClicks = module(NoItemClicksModule.class);
        assertFalse(NoItemClicksBridge.blocksButton(0));
        noClicks.setEnabled(true);
        try {
            // NoItemClicksMixin swallows a blocked press over a filled slot and moves on release.
            assertTrue(NoItemClicksBridge.blocksButton(0));
            assertFalse(NoItemClicksBridge.blocksButton(1));
            noClicks.setProtected(1, true);
            assertTrue(NoItemClicksBridge.blocksButton(1));
            // Protecting button 1 does not spread to other buttons.
            assertFalse(NoItemClicksBridge.blocksButton(2));
        } finally {
            noClicks.setEnabled(false);
            // The reset clears the protection added for button 1.
            noClicks.getSettings().forEach(s -> s.reset());
        }
    }

    /**
     * The window is 854x480 with a game factor of 2; level 1 lets containers lay out at factor 1
     * while other screens keep the game's.
     */
    @Test
    void inventoryGuiTweakSizesContainersAtTheirOwnScale() {
        InventoryGuiTweakModule tweak = module(InventoryGuiTweakModule.class);
        tweak.setEnabled(true);
        tweak.scaleLevel().setValue(1.0);
        try {
            // ContainerScaleClientMixin wraps the screen's init with the container's own factor.
            int[] size = new int[2];
            // Stands in for the wrapped init call and captures its second and third arguments,
            // which the assertions read as the width and height given to the screen.
            com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> init = args -> {
                size[0] = (Integer) args[1];
                size[1] = (Integer) args[2];
                return null;
            };
            Chest chest = new Chest();
            InventoryGuiTweakBridge.callSized(chest, game.client.method_22683(), init);
            // At factor 1 the chest is laid out on the full 854x480.
            assertEquals(854, size[0]);
            assertEquals(480, size[1]);
            // The game's own factor is still 2 after the call.
            assertEquals(2, game.client.method_22683().method_4495());
            // A screen that is not a container is laid out at factor 2, so its width is 854 / 2 =
            // 427.
            InventoryGuiTweakBridge.callSized(new class_442(), game.client.method_22683(), init);
            assertEquals(427, size[0]);
            // ContainerScaleMouseMixin reads the mouse in the container's factor.
            assertEquals(1, InventoryGuiTweakBridge.containerFactor(chest, game.client.method_22683()));
        } finally {
            tweak.setEnabled(false);
            tweak.scaleLevel().reset();
        }
    }

    /**
     * Two phases: without Shift only a hint line is added; with Shift the hint goes away and a
     * preview component replaces the tooltip's item list.
     */
    @Test
    void containerTooltipsHintsThenPreviewsAShulkersContents() {
        ContainerTooltipsModule tooltips = module(ContainerTooltipsModule.class);
        tooltips.setEnabled(true);
        class_1799 shulker = new class_1799(class_1802.field_8676);
        // Three entries with an empty stack in the middle, so index 2 holds the stack of 16
        // checked later.
        shulker.method_57379(class_9334.field_49622, new class_9288(List.of(
                new class_1799(class_1802.field_8288, 1), class_1799.field_8037, new class_1799(class_1802.field_8786, 16))));
        try {
            List<class_2561> lines = new ArrayList<>();
            ItemTooltipCallback.EVENT.invoker().getTooltip(shulker, new class_1792.class_9635() { },
                    new class_1836() { }, lines);
            assertEquals(List.of("Hold Shift to preview"), lines.stream().map(class_2561::getString).toList());
            // tooltipData returns null, not an empty Optional, when no preview applies.
            assertNull(ContainerTooltips.tooltipData(shulker));

            // The test client's Shift flag, which the default mode waits for.
            game.client.shiftDown = true;
            // ContainerTooltipsItemStackMixin: the preview replaces the item list.
            Optional<class_5632> data = ContainerTooltips.tooltipData(shulker);
            assertTrue(ContainerTooltips.hidesItemList(shulker));
            lines.clear();
            ItemTooltipCallback.EVENT.invoker().getTooltip(shulker, new class_1792.class_9635() { },
                    new class_1836() { }, lines);
            assertTrue(lines.isEmpty());
            // The Fabric tooltip component event turns the data into the drawable
            // ContainerPreview.
            class_5684 component = TooltipComponentCallback.EVENT.invoker().getComponent(data.orElseThrow());
            ContainerPreview preview = (ContainerPreview) component;
            assertEquals(ContainerTooltips.UNDYED_TINT, preview.panelColor());
            class_332 context = game.frame();
            // Drawn at (20, 20) with the component's own width and height, into a frame that can
            // be read back as an image.
            component.method_32666(game.client.field_1772, 20, 20, component.method_32664(game.client.field_1772),
                    component.method_32661(game.client.field_1772), context);
            assertEquals(16, preview.slot(2).method_7947());
            // The preview always has 27 slots even though the component held only three stacks.
            assertEquals(27, preview.slotCount());
            // Alpha is masked off, so only the RGB of a pixel inside the drawn panel must match
            // the tint.
            assertEquals(ContainerTooltips.UNDYED_TINT & 0xFFFFFF, context.image().getRGB(24, 60) & 0xFFFFFF);
        } finally {
            game.client.shiftDown = false;
            tooltips.setEnabled(false);
        }
    }

    /**
     * While the key is held the mouse turns a camera of its own instead of the player.
     */
    @Test
    void perspectiveTurnsTheCameraAroundThePlayerWhileHeld() {
        PerspectiveModule perspective = module(PerspectiveModule.class);
        perspective.setEnabled(true);
        // The player faces yaw 45 and pitch 0 before the view changes.
        player.method_36456(45.0F);
        player.method_36457(0.0F);
        try {
            // KeybindManager.tick on the key's down edge.
            perspective.onKeyPress();
            assertEquals(class_5498.field_26665, game.client.field_1690.method_31044());
            assertTrue(PerspectiveBridge.isActive());
            // EntityLookDirectionMixin hands the mouse's turn to the camera, CameraRotationMixin reads it.
            PerspectiveBridge.accumulateDelta(600.0, 100.0);
            assertEquals(135.0F, PerspectiveBridge.getCameraYaw(), 1e-4);
            assertEquals(15.0F, PerspectiveBridge.getCameraPitch(), 1e-4);
            // The player's own yaw stays at 45, so only the camera turned.
            assertEquals(45.0F, player.method_36454());
            // On release the view goes back to the one in place before the press.
            perspective.onKeyRelease();
            assertFalse(PerspectiveBridge.isActive());
            assertEquals(class_5498.field_26664, game.client.field_1690.method_31044());
        } finally {
            perspective.setEnabled(false);
        }
    }

    /**
     * Auto Start opens the debug screen when a world is joined, and Fake Coordinates shifts the
     * positions that screen shows.
     */
    @Test
    void betterF3OpensOnJoinAndShowsTheFakeCoordinates() throws Exception {
        BetterF3Module f3 = module(BetterF3Module.class);
        FakeCoordinatesModule fake = module(FakeCoordinatesModule.class);
        f3.setEnabled(true);
        f3.autoStart().setValue(true);
        fake.setEnabled(true);
        // Both offsets are multiples of 128, so they are expected to be kept as given.
        fake.offsetX().setValue(1024.0);
        fake.offsetZ().setValue(-2048.0);
        try {
            // Leaving and joining again, with a tick after each, is what triggers the join check.
            game.command("leave");
            game.command("tick");
            game.command("join");
            game.command("tick");
            assertTrue(game.client.field_61504.method_72776(), "F3 opened on join");
            assertTrue(BetterF3State.active());
            class_746 me = game.client.field_1724;
            // Moved to a known position so the shown numbers can be checked: 10.5 + 1024 = 1034.5
            // and 20.25 - 2048 = -2027.75.
            me.method_5814(10.5, 70.0, 20.25);

            // FakeCoordsPlayerPositionMixin: vanilla's F3 position lines.
            assertEquals(1034.5, FakeCoordinatesModule.current().shownX(me.method_23317(), FakeCoordinatesModule.dimension()));
            assertEquals(-2027.75, FakeCoordinatesModule.current().shownZ(me.method_23321(), FakeCoordinatesModule.dimension()));

            // BetterF3DebugHudMixin: the debug HUD's left text draws the Better F3 layout instead.
            class_332 context = game.frame();
            // beginFrame comes before render, in the order the HUD expects within a frame.
            BetterF3Hud.beginFrame();
            BetterF3Hud.render(context, game.client.field_1687, null, null);
            // X and Z are drawn with three decimals, and the drawn text goes into the failure
            // message to help debugging.
            assertTrue(context.drawnText().contains("1034.500"), String.valueOf(context.drawnText()));
            assertTrue(context.drawnText().contains("-2027.750"));
            // Y has no offset and is drawn with five decimals.
            assertTrue(context.drawnText().contains("70.00000"));
        } finally {
            f3.setEnabled(false);
            f3.autoStart().reset();
            fake.setEnabled(false);
            // Closes the debug screen that Auto Start opened.
            game.client.field_61504.method_72770(false);
            // The rejoin may have replaced the player, so the shared field is read again.
            player = game.client.field_1724;
        }
    }
    /**
     * Checks whole-word, case-insensitive name matching, the sender check, the Alt Hider name and
     * the stack reset on an empty list.
     */
    @Test
    void chatHighlightsOnlyWholeWordsFromOthersAndRestartsCountsOnAnEmptyChat() {
        ChatTweaksModule chat = module(ChatTweaksModule.class);
        AltHiderModule altHider = module(AltHiderModule.class);
        chat.setEnabled(true);
        try {
            List<class_2561> lines = new ArrayList<>();
            // "Players_2" and "Playerish" only contain the name, so no part may get a color.
            class_2561 longer = class_2561.method_43470("<Rival> Players_2 and Playerish");
            receive(lines, longer);
            assertTrue(lines.getFirst().method_36136(class_2583.field_24360).stream()
                    .allMatch(part -> part.method_10866().color() == null));

            // Your own line is never highlighted (MessageHandlerMixin marks its sender).
            AltHiderModule.beginChatSender(player.method_5667());
            // Marked as the player's own message, the line must come back equal and unchanged.
            class_2561 own = class_2561.method_43470("<Player> Player here");
            assertEquals(own, chat.highlightIncoming(own));
            // Paired with beginChatSender, so later lines are not treated as the player's own.
            AltHiderModule.endChatSender();

            // A letter that lowercases to two characters before the name does not shift the match.
            class_2561 dotted = chat.highlightIncoming(class_2561.method_43470("<\u0130pek> hi player"));
            assertEquals(0xFFD54A, dotted.method_36136(class_2583.field_24360).stream()
                    .filter(part -> part.getString().equals("player")).findFirst().orElseThrow().method_10866().color());

            // With Alt Hider on, the name others see you by is highlighted too.
            altHider.setEnabled(true);
            SettingsUi.setting(altHider, "Spoofed Name", StringSetting.class).setValue("Ghost");
            // The spoofed name "Ghost" matches the lowercase "ghost".
            class_2561 highlighted = chat.highlightIncoming(class_2561.method_43470("hey ghost"));
            assertEquals(0xFFD54A, highlighted.method_36136(class_2583.field_24360).stream()
                    .filter(part -> part.getString().equals("ghost")).findFirst().orElseThrow().method_10866().color());

            // A cleared chat starts counting anew.
            receive(lines, class_2561.method_43470("spam"));
            receive(lines, class_2561.method_43470("spam"));
            assertEquals("spam x2", lines.getFirst().getString());
            // Clearing the list stands for a cleared chat; the next receive sees it empty and
            // calls resetStack.
            lines.clear();
            receive(lines, class_2561.method_43470("spam"));
            assertEquals("spam", lines.getFirst().getString());
        } finally {
            chat.setEnabled(false);
            altHider.setEnabled(false);
            altHider.getSettings().forEach(s -> s.reset());
        }
    }

    /**
     * Each attempt fails exactly one condition, so none of them may log a click.
     */
    @Test
    void mouseDropNeedsAMouseBoundDropKeyAndAFilledHoveredSlot() {
        // Slot 1 holds class_1799.field_8037, which this test treats as an unfilled slot.
        Chest chest = new Chest(new class_1799(class_1802.field_8288), class_1799.field_8037);
        game.client.method_1507(chest);
        class_11909 middle = new class_11909(40, 25, new class_11910(2, 0));
        try {
            // First attempt: filled slot, module on, but Drop is still on its default key.
            chest.hover(0);
            // Drop is on Q by default: a middle click is no Drop click.
            MouseTweaksBridge.handleInventoryClick(chest, middle);
            game.client.field_1690.field_1869.method_1422(class_3675.class_307.field_1672.method_1447(2));
            chest.hover(1);
            // Second attempt: Drop is on the middle button, but the hovered slot is not filled.
            MouseTweaksBridge.handleInventoryClick(chest, middle);
            // Third attempt: bound key and filled slot, but the module is off.
            module(MouseTweaksModule.class).setEnabled(false);
            chest.hover(0);
            MouseTweaksBridge.handleInventoryClick(chest, middle);
            assertTrue(chest.clicks.isEmpty());
        } finally {
            // Mouse Tweaks starts on, so it is switched back on for later tests.
            module(MouseTweaksModule.class).setEnabled(true);
            game.client.field_1690.field_1869.method_1422(game.client.field_1690.field_1869.method_1429());
            game.client.method_1507(null);
        }
    }

    /**
     * Walks the mode setting through Shift, Alt and Always, and checks reading a chest's stored
     * block entity items.
     */
    @Test
    void containerTooltipsFollowTheirModeAndSkipEmptyOrPlainItems() {
        ContainerTooltipsModule tooltips = module(ContainerTooltipsModule.class);
        tooltips.setEnabled(true);
        OptionSetting mode = tooltips.mode();
        // A shulker whose only content is an empty stack counts as empty and gets neither a hint
        // nor a preview.
        class_1799 empty = new class_1799(class_1802.field_8676);
        empty.method_57379(class_9334.field_49622, new class_9288(List.of(class_1799.field_8037)));
        class_1799 full = new class_1799(class_1802.field_8676);
        full.method_57379(class_9334.field_49622, new class_9288(List.of(new class_1799(class_1802.field_8288))));
        try {
            assertEquals(List.of(), tooltipLines(empty));
            // An item with no contents gets no hint.
            assertEquals(List.of(), tooltipLines(new class_1799(class_1802.field_8288)));
            // In Alt mode the hint names Alt, and Shift alone no longer opens the preview.
            mode.setValue(ContainerTooltipsModule.ALT);
            assertEquals(List.of("Hold Alt to preview"), tooltipLines(full));
            game.client.shiftDown = true;
            assertNull(ContainerTooltips.tooltipData(full));
            game.client.altDown = true;
            assertNotNull(ContainerTooltips.tooltipData(full));
            // Even with Alt held, the empty shulker still has no preview.
            assertNull(ContainerTooltips.tooltipData(empty));
            game.client.shiftDown = game.client.altDown = false;
            // Always mode needs no key, so no hint line is added and the item list is hidden.
            mode.setValue(ContainerTooltipsModule.ALWAYS);
            assertEquals(List.of(), tooltipLines(full));
            assertTrue(ContainerTooltips.hidesItemList(full));

            // A placed-and-broken chest keeps its items as block entity data; broken slots are skipped.
            class_1799 chest = new class_1799(ItemHighlighterModule.itemForId("minecraft:chest"));
            class_2487 data = new class_2487();
            // Slot 999999 is out of range and slot 4 names an unknown item; both are skipped and
            // slot 4 stays empty.
            data.put("Items", new class_2520.ListValue(List.of(
                    item(0, "minecraft:totem_of_undying"), item(999999, "minecraft:totem_of_undying"),
                    item(4, "minecraft:no_such_item"), item(26, "minecraft:cobweb"))));
            // The items are stored as block entity data, not as container contents.
            chest.method_57379(class_9334.field_49611, new class_11580<>(new class_2591<>(), data));
            ContainerPreview preview = (ContainerPreview) ContainerTooltips.tooltipData(chest).orElseThrow();
            // The layout keeps 27 slots, as for the shulker.
            assertEquals(27, preview.slotCount());
            assertTrue(preview.slot(0).method_31574(class_1802.field_8288));
            assertTrue(preview.slot(4).method_7960());
            assertTrue(preview.slot(26).method_31574(class_1802.field_8786));
            // The chest's panel uses PLAIN_TINT, not the UNDYED_TINT seen on the shulker.
            assertEquals(ContainerTooltips.PLAIN_TINT, preview.panelColor());
        } finally {
            game.client.shiftDown = game.client.altDown = false;
            tooltips.setEnabled(false);
            mode.reset();
        }
    }

    /**
     * Builds one entry of the "Items" list: a slot number, an item id and a count of 1, chained
     * because put returns the compound.
     */
    private static class_2487 item(int slot, String id) {
        return new class_2487().put("Slot", new class_2520.IntValue(slot))
                .put("id", new class_2520.StringValue(id)).put("count", new class_2520.IntValue(1));
    }

    /**
     * Runs the Fabric tooltip event on an empty list with empty anonymous context and type
     * objects, then returns the lines as plain strings.
     */
    private static List<String> tooltipLines(class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, new class_1792.class_9635() { },
                new class_1836() { }, lines);
        return lines.stream().map(class_2561::getString).toList();
    }

    /**
     * containerFactor returns 0 for "no override" and otherwise the factor to use.
     */
    @Test
    void theInventoryScaleOnlyOverridesADifferentFittingFactor() {
        InventoryGuiTweakModule tweak = module(InventoryGuiTweakModule.class);
        class_1041 window = game.client.method_22683();
        Chest chest = new Chest();
        // Off, Auto, or a level the 854x480 window cannot fit (capped to 2, the game's own): no override.
        tweak.scaleLevel().setValue(1.0);
        assertEquals(0, InventoryGuiTweakBridge.containerFactor(chest, window));
        tweak.setEnabled(true);
        try {
            // Level 0 is Auto and gives no override.
            tweak.scaleLevel().setValue(0.0);
            assertEquals(0, InventoryGuiTweakBridge.containerFactor(chest, window));
            // Level 5 does not fit 854x480 and is capped to 2, the game's own factor, so nothing
            // is overridden.
            tweak.scaleLevel().setValue(5.0);
            assertEquals(0, InventoryGuiTweakBridge.containerFactor(chest, window));
            tweak.scaleLevel().setValue(1.0);
            // Only containers are overridden; this screen is not one.
            assertEquals(0, InventoryGuiTweakBridge.containerFactor(new class_442(), window));
            // During a scaled render the pinned game factor counts as the game's.
            InventoryGuiTweakBridge.beginScaledRender(1);
            assertEquals(0, InventoryGuiTweakBridge.containerFactor(chest, window));
            InventoryGuiTweakBridge.endScaledRender();
            assertEquals(1, InventoryGuiTweakBridge.containerFactor(chest, window));
        } finally {
            // Called again here so a pinned factor cannot outlast a failed assertion.
            InventoryGuiTweakBridge.endScaledRender();
            tweak.setEnabled(false);
            tweak.scaleLevel().reset();
        }
    }

    /**
     * Toggle activation keeps free look on after the key is released; the view setting chooses
     * which third-person view is used.
     */
    @Test
    void perspectiveTogglesAndRestoresAnAlreadyThirdPersonView() {
        PerspectiveModule perspective = module(PerspectiveModule.class);
        OptionSetting activation = SettingsUi.setting(perspective, "Activation", OptionSetting.class);
        OptionSetting view = SettingsUi.setting(perspective, "Third-Person View", OptionSetting.class);
        // Off: the key does nothing.
        perspective.onKeyPress();
        assertFalse(PerspectiveBridge.isActive());
        perspective.setEnabled(true);
        // Set before the presses below, so those presses use Toggle.
        activation.setValue("Toggle");
        view.setValue("In Front");
        try {
            // A press then release leaves free look on in the "In Front" view.
            perspective.onKeyPress();
            perspective.onKeyRelease();
            assertTrue(PerspectiveBridge.isActive());
            assertEquals(class_5498.field_26666, game.client.field_1690.method_31044());
            // A second press ends it and restores the view in place before.
            perspective.onKeyPress();
            assertFalse(PerspectiveBridge.isActive());
            assertEquals(class_5498.field_26664, game.client.field_1690.method_31044());

            // Already in third person: the view is kept, and switching the module off ends free look.
            game.client.field_1690.method_31043(class_5498.field_26665);
            perspective.onKeyPress();
            assertEquals(class_5498.field_26665, game.client.field_1690.method_31044());
            // Switching the module off ends free look without changing the current view.
            perspective.setEnabled(false);
            assertFalse(PerspectiveBridge.isActive());
            assertEquals(class_5498.field_26665, game.client.field_1690.method_31044());
        } finally {
            perspective.setEnabled(false);
            perspective.getSettings().forEach(s -> s.reset());
            // Puts the view back to the one the other tests start from.
            game.client.field_1690.method_31043(class_5498.field_26664);
        }
    }

    /**
     * Offsets snap when set; the Nether uses the main pair divided by 8, and the End has its own
     * pair.
     */
    @Test
    void fakeCoordinatesScaleForTheNetherAndKeepTheirOwnEndPair() {
        FakeCoordinatesModule fake = module(FakeCoordinatesModule.class);
        // Only the values on the next lines are checked; 1024 and -4992 are both multiples of 128,
        // so the Nether's divide by 8 gives whole numbers.
        fake.offsetX().setValue(1000.0); // snaps to 1024
        fake.offsetZ().setValue(-5000.0); // snaps to -4992
        fake.endOffsetX().setValue(256.0);
        fake.endOffsetZ().setValue(0.0);
        // While the module is off the true coordinate is shown.
        assertEquals(5.0, FakeCoordinatesModule.current().shownX(5.0, FakeCoordinatesModule.dimension()));
        fake.setEnabled(true);
        try {
            FakeCoords coords = FakeCoordinatesModule.current();
            FakeCoords.Dimension nether = FakeCoords.Dimension.of(class_1937.field_25180);
            FakeCoords.Dimension end = FakeCoords.Dimension.of(class_1937.field_25181);
            // Current dimension: 5 + 1024 = 1029.
            assertEquals(1029.0, coords.shownX(5.0, FakeCoordinatesModule.dimension()));
            // Nether: 5 + 1024 / 8 = 5 + 128 = 133.
            assertEquals(133.0, coords.shownX(5.0, nether));
            // Nether: 5 + (-4992) / 8 = 5 - 624 = -619.
            assertEquals(-619.0, coords.shownZ(5.0, nether));
            // End uses its own pair: 5 + 256 = 261.
            assertEquals(261.0, coords.shownX(5.0, end));
            // Block positions shift the same way with Y untouched: 1 + 128 = 129 and -5 - 624 =
            // -629.
            assertEquals(new class_2338(129, 64, -629),
                    coords.shown(new class_2338(1, 64, -5), nether));
            // With the offsets cleared the true coordinate shows again, though the module is still
            // on.
            fake.clearOffsets();
            assertEquals(5.0, FakeCoordinatesModule.current().shownX(5.0, FakeCoordinatesModule.dimension()));
        } finally {
            fake.setEnabled(false);
        }
    }

    /**
     * Auto Start acts only on joining; the bar and chart flags hold only while the debug screen is
     * open and the module is on.
     */
    @Test
    void betterF3AutoOpensOnlyOnJoiningAndHidesBarsOnlyWhileOpen() throws Exception {
        BetterF3Module f3 = module(BetterF3Module.class);
        f3.autoStart().setValue(true);
        f3.alwaysShowPing().setValue(true);
        try {
            // The tick before switching on keeps the module from seeing a join.
            game.command("tick");
            f3.setEnabled(true);
            game.command("tick");
            assertFalse(game.client.field_61504.method_72776(), "switching it on in a world opens nothing");
            assertFalse(BetterF3State.hidesBossBar());
            // Opened by hand, the screen now turns the flags on.
            game.client.field_61504.method_72770(true);
            assertTrue(BetterF3State.hidesBossBar());
            assertTrue(BetterF3State.hidesSidebar());
            assertFalse(BetterF3State.hidesDebugCrosshair());
            // The ping chart is forced because Always Show Ping is on; the profiler chart has no
            // setting turned on.
            assertTrue(BetterF3State.forcesPingChart());
            assertFalse(BetterF3State.forcesProfilerChart());
            // Switching the module off clears the flags even though the screen is still open.
            f3.setEnabled(false);
            assertFalse(BetterF3State.hidesBossBar());
            assertFalse(BetterF3State.forcesPingChart());
        } finally {
            f3.setEnabled(false);
            f3.getSettings().forEach(s -> s.reset());
            game.client.field_61504.method_72770(false);
        }
    }
}
