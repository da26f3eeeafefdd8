/*
 * Checks the visual and combat modules' pages through Menu's helpers. Each test opens a page,
 * works its tabs, chip rows, icon toggles, sliders and swatches, and compares the module's live
 * setting, the saved value, and what the page draws or lays out. State that lives only on the
 * page, such as a preview's range, hit flag or preview state, is read with Menu.get rather than
 * from the module. Many tests flip a setting back or return to tab 0 before they end, so the page
 * is left as it began. The tweak pages also check the move to the world preview screen and back.
 */
package com.brisarix.client.screens.settings;

import static com.brisarix.client.screens.settings.Menu.all;
import static com.brisarix.client.screens.settings.Menu.button;
import static com.brisarix.client.screens.settings.Menu.chip;
import static com.brisarix.client.screens.settings.Menu.click;
import static com.brisarix.client.screens.settings.Menu.clickAt;
import static com.brisarix.client.screens.settings.Menu.drawn;
import static com.brisarix.client.screens.settings.Menu.game;
import static com.brisarix.client.screens.settings.Menu.labels;
import static com.brisarix.client.screens.settings.Menu.openPage;
import static com.brisarix.client.screens.settings.Menu.page;
import static com.brisarix.client.screens.settings.Menu.row;
import static com.brisarix.client.screens.settings.Menu.saved;
import static com.brisarix.client.screens.settings.Menu.setting;
import static com.brisarix.client.screens.settings.Menu.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.TweakPreviewScreen;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.ColorSwatchButton;
import com.brisarix.client.gui.component.FogSceneCard;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.LabelRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.modules.combat.CombatHitboxesModule;
import com.brisarix.client.modules.visual.BlockOutlineModule;
import com.brisarix.client.modules.visual.CrosshairsModule;
import com.brisarix.client.modules.visual.FogSettingsModule;
import com.brisarix.client.modules.visual.ItemHighlighterModule;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The visual and combat modules' own pages. */
class VisualPagesTest {

    /**
     * Labels of the rows now laid out, used to see rows appear or vanish after a toggle.
     */
    private static List<String> rowNames() {
        return labels().stream().map(LabelRow::name).toList();
    }

    /** The page's icon toggle with this label, scrolled into view. */
    private static IconToggle iconToggle(String label) throws Exception {
        return (IconToggle) Menu.reveal(w -> w instanceof IconToggle && Menu.label(w).equals(label));
    }

    /**
     * Unlike iconToggle it neither scrolls nor fails; it only reports whether such a toggle is
     * among the current widgets.
     */
    private static boolean hasIconToggle(String label) {
        return Menu.widgets().stream().anyMatch(w -> w instanceof IconToggle && Menu.label(w).equals(label));
    }

    @Test
    void combatHitboxesTargetsAndLineColours() throws Exception {
        CombatHitboxesModule hitboxes = (CombatHitboxesModule) openPage("Combat Hitboxes");
        // Read first, so the test expects a flip from whatever value it finds.
        boolean items = hitboxes.showItems().getValue();
        click(iconToggle("Items"));
        assertEquals(!items, hitboxes.showItems().getValue());
        assertEquals(!items, saved("Combat Hitboxes", hitboxes.showItems().getName()).getAsBoolean());
        // The Lines tab: the look arrow comes and goes with the look line.
        tab(2);
        boolean look = hitboxes.showLookDirection().getValue();
        // Before any click, the Look arrow toggle exists exactly when the look direction is shown.
        assertEquals(look, hasIconToggle("Look arrow"));
        click(iconToggle("Look line"));
        assertEquals(!look, hitboxes.showLookDirection().getValue());
        assertEquals(!look, hasIconToggle("Look arrow"));
        // Clicked again to put the look line back the way it was.
        click(iconToggle("Look line"));
        // The range chips only colour the preview.
        chip(all(ChipRow.class).getFirst(), "Melee");
        // The chosen range is held on the page as the chip's text, not in the module.
        assertEquals("Melee", Menu.get(page(), "range"));
        tab(0);
    }

    @Test
    void theHitButtonWaitsForTheHurtFlash() throws Exception {
        CombatHitboxesModule hitboxes = (CombatHitboxesModule) openPage("Combat Hitboxes");
        tab(3);
        // Hurt flash is switched off first if it is on, so the first Hit press starts from a known
        // state.
        if (hitboxes.hurtFlash().getValue()) click(iconToggle("Hurt flash"));
        assertFalse(hitboxes.hurtFlash().getValue());
        class_339 hit = Menu.find(w -> Menu.label(w).equals("Hit"));
        click(hit);
        // With Hurt flash off, pressing Hit must leave the page's hit flag false.
        assertFalse((boolean) Menu.get(page(), "hit"), "the preview flashed with Hurt flash off");
        // Turning Hurt flash on, and leaving it on when the test ends, lets the next Hit press set
        // the flag.
        click(iconToggle("Hurt flash"));
        click(Menu.find(w -> Menu.label(w).equals("Hit")));
        assertTrue((boolean) Menu.get(page(), "hit"));
        tab(0);
    }

    @Test
    void tweakPagesHoldTheirDemoAndOpenTheWorldPreview() throws Exception {
        // The three tweak pages share one layout, so the same steps run on each, and the page name
        // labels any failure.
        for (String name : List.of("Fire Tweak", "Totem Tweaks", "Shield Tweaks")) {
            Module module = openPage(name);
            // The first chip row switches the demo between the tweak and vanilla sides.
            ChipRow sides = all(ChipRow.class).getFirst();
            chip(sides, "Tweak");
            // One frame is drawn after picking Tweak and before the drawn text is read.
            game.frame();
            assertTrue(drawn().contains("Your tweak"), name);
            chip(sides, "Vanilla");
            assertTrue(drawn().contains("Vanilla"), name);
            // The menu screen is kept so the test can check that Escape returns to this same
            // object, not a new one.
            ClientScreen menu = (ClientScreen) game.client.field_1755;
            click(Menu.reveal(w -> Menu.label(w).equals("Preview in world")));
            TweakPreviewScreen preview = assertInstanceOf(TweakPreviewScreen.class, game.client.field_1755, name);
            // The preview screen must also report this page's module as the one being previewed.
            assertTrue(TweakPreviewScreen.isPreviewing(module), name);
            game.command("key ESCAPE");
            assertSame(menu, game.client.field_1755, name);
        }
    }

    @Test
    void particleTweaksToggleEachKindOfParticle() throws Exception {
        Module particles = openPage("Particle Tweaks");
        // Menu.setting finds the module's BooleanSetting by its name.
        BooleanSetting smoke = setting(particles, "Show Smoke");
        boolean before = smoke.getValue();
        click(Menu.reveal(w -> w instanceof IconToggle && Menu.label(w).equals("Smoke")));
        assertEquals(!before, smoke.getValue());
        assertEquals(!before, saved("Particle Tweaks", "Show Smoke").getAsBoolean());
        // The row is labelled Multiplier but saved as Crit / Sharpness Multiplier; its far right
        // is stored as 10.0.
        Menu.slideTo(row(SettingSlider.class, "Multiplier"), 1.0);
        assertEquals(10.0, saved("Particle Tweaks", "Crit / Sharpness Multiplier").getAsDouble());
    }

    @Test
    void blockOutlineFillBringsItsOwnColour() throws Exception {
        BlockOutlineModule outline = (BlockOutlineModule) openPage("Block Outline");
        // The test expects Fill to be off at the start, and turns it off again at the end.
        assertFalse(outline.filled().getValue());
        int swatches = all(SwatchRow.class).size();
        click(Menu.reveal(w -> w instanceof IconToggle && Menu.label(w).equals("Fill")));
        assertTrue(outline.filled().getValue());
        assertTrue(saved("Block Outline", "Filled").getAsBoolean());
        // Turning Fill on adds exactly one SwatchRow, the fill's colour, to the count taken
        // before.
        assertEquals(swatches + 1, Menu.widgets().stream().filter(SwatchRow.class::isInstance).count());
        Menu.slideTo(row(SettingSlider.class, "Thickness"), 0.0);
        // The far left of the thickness slider is saved as 1.0.
        assertEquals(1.0, saved("Block Outline", "Line Thickness").getAsDouble());
        click(Menu.reveal(w -> w instanceof IconToggle && Menu.label(w).equals("Fill")));
    }

    @Test
    void itemHighlighterAddsAnItemGivesItAColourAndRemovesIt() throws Exception {
        ItemHighlighterModule highlighter = (ItemHighlighterModule) openPage("Item Highlighter");
        int before = highlighter.getSelectedItems().size();
        // The first text field on the page is the item search.
        class_342 search = (class_342) Menu.find(w -> w instanceof class_342);
        click(search);
        game.type("totem");
        Rect grid = (Rect) Menu.get(page(), "itemSelectorBounds");
        @SuppressWarnings("unchecked")
        List<ItemHighlighterModule.SelectorItem> shown = (List<ItemHighlighterModule.SelectorItem>) Menu.get(page(), "visibleItemChoices");
        // Typing totem filters the grid; the visible choices must not be empty, and the first must
        // match by name.
        assertFalse(shown.isEmpty());
        ItemHighlighterModule.SelectorItem first = shown.getFirst();
        assertTrue(first.name().toLowerCase().contains("totem"));
        // Clicks 10 pixels in from the grid's top-left corner, on the first visible choice.
        clickAt(grid.x() + 10, grid.y() + 10);
        assertTrue(highlighter.isSelected(first));
        assertEquals(before + 1, highlighter.getSelectedItems().size());
        String id = first.selectionId();
        // The saved module entry is checked as plain text for the item's selection id.
        assertTrue(Menu.savedModule("Item Highlighter").toString().contains(id));
        // The last colour swatch is taken as the new item's, and clicking it opens its picker.
        ColorSwatchButton swatch = all(ColorSwatchButton.class).getLast();
        click(swatch);
        ColorPickerWidget picker = all(ColorPickerWidget.class).getFirst();
        int colour = highlighter.getItemColor(id);
        // The click lands inside the picker, offset from its top-left corner, and must change this
        // item's colour.
        clickAt(picker.method_46426() + 2, picker.method_46427() + 54 + 3 + 4);
        assertNotEquals(colour, highlighter.getItemColor(id));
        // A click near the top-left of the panel's area comes before the X buttons are searched.
        clickAt(Menu.panel().area().x() + 4, Menu.panel().area().y() + 4);
        // reduce keeps the last widget labelled X; clicking it removes the item and brings the
        // count back to the one taken before.
        click(all(class_339.class).stream().filter(w -> Menu.label(w).equals("X")).reduce((a, b) -> b).orElseThrow());
        assertFalse(highlighter.isSelected(id));
        assertEquals(before, highlighter.getSelectedItems().size());
    }

    @Test
    void scoreboardToggleResetsItsPositionToVanilla() throws Exception {
        ScoreboardToggleModule scoreboard = (ScoreboardToggleModule) openPage("Scoreboard Toggle");
        // As a drag in the HUD editor leaves it: moved off the vanilla spot.
        scoreboard.getElement().releaseVanillaAnchor(game.client);
        assertFalse(scoreboard.getElement().isVanillaAnchored());
        click(button("Reset to Vanilla Position"));
        assertTrue(scoreboard.getElement().isVanillaAnchored());
        // The flag is also written to the config under hud, then the element's id, as
        // vanillaAnchored.
        assertTrue(Menu.config().getAsJsonObject("hud").getAsJsonObject(scoreboard.getElement().getId())
                .get("vanillaAnchored").getAsBoolean());
        // Resetting the module's defaults puts it back on the vanilla spot too.
        scoreboard.getElement().releaseVanillaAnchor(game.client);
        click(button("Reset Module Defaults"));
        assertTrue(scoreboard.getElement().isVanillaAnchored());
    }

    @Test
    void fogCardsFlipTheirFog() throws Exception {
        FogSettingsModule fog = (FogSettingsModule) openPage("Fog Settings");
        List<FogSceneCard> cards = all(FogSceneCard.class);
        // The cards come in this order, so the first card is the lava card.
        assertEquals(List.of("Lava Fog", "Overworld Fog", "Nether Fog", "End Fog"), cards.stream().map(Menu::label).toList());
        boolean lava = fog.removeLavaFog().getValue();
        // Clicking a card flips its remove setting, saved under Remove Lava Fog for this card.
        click(cards.getFirst());
        assertEquals(!lava, fog.removeLavaFog().getValue());
        assertEquals(!lava, saved("Fog Settings", "Remove Lava Fog").getAsBoolean());
    }

    @Test
    void crosshairTabsAndTheIdleAimingPreview() throws Exception {
        CrosshairsModule crosshairs = (CrosshairsModule) openPage("Crosshairs");
        // The first chip row only changes the page's previewState, not a module setting.
        chip(all(ChipRow.class).getFirst(), "Aiming at player");
        assertEquals("Aiming at player", Menu.get(page(), "previewState"));
        tab(2);
        boolean dot = crosshairs.centerDot().getValue();
        click(row(ToggleSwitch.class, "Center Dot"));
        assertEquals(!dot, crosshairs.centerDot().getValue());
        assertEquals(!dot, saved("Crosshairs", crosshairs.centerDot().getName()).getAsBoolean());
        // The Thickness row is shown exactly when the center dot is on.
        assertEquals(!dot, rowNames().contains("Thickness"));
        // Flipped back, so the dot ends as it began.
        click(row(ToggleSwitch.class, "Center Dot"));
        tab(0);
    }

    @Test
    void chatTweaksPreviewFollowsStacking() throws Exception {
        Module chat = openPage("Chat Tweaks");
        BooleanSetting stack = setting(chat, "Stack Repeats");
        assertTrue(stack.getValue());
        // With stacking on, the three repeats draw as one line that starts with the message and
        // may carry more text after it.
        assertEquals(1, drawn().stream().filter(t -> t.startsWith("<Notch> gg")).count());
        click(row(ToggleSwitch.class, "Stack Repeats"));
        // With stacking off, the same message draws three times, each line equal to the bare text.
        assertEquals(3, drawn().stream().filter(t -> t.equals("<Notch> gg")).count());
        click(row(ToggleSwitch.class, "Stack Repeats"));
    }

    @Test
    void enchantGlintRowsSitUnderItsPreview() throws Exception {
        Module glint = openPage("Enchant Glint");
        assertTrue(drawn().contains("Live Glint Preview"));
        DoubleSetting speed = setting(glint, "Speed");
        // The speed slider is found by its label's prefix, revealed, and slid to the far right,
        // which saves the setting's max.
        Menu.slideTo(Menu.reveal(w -> Menu.label(w).startsWith("Speed")), 1.0);
        assertEquals(speed.getMax(), saved("Enchant Glint", "Speed").getAsDouble());
    }
}
