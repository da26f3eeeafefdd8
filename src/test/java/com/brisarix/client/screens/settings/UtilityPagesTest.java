/*
 * Checks the pages of the utility and world modules through Menu's helpers. Each test opens a page
 * by name, works its own widgets, and checks both the module's live value and the value saved
 * under the page's name. Two local helpers do the picking: rowNames lists the labels of the rows
 * now laid out, used where a row should appear or vanish, and clickButtonOf turns a mouse model's
 * bounds into a click on one button's region. Several tests read a value first and expect it
 * flipped, so they hold whatever state earlier tests left.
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
import static com.brisarix.client.screens.settings.Menu.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.f3.F3Layout;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.MouseModel;
import com.brisarix.client.gui.component.ScaleLevelSlider;
import com.brisarix.client.gui.component.ToggleSwitch;
import com.brisarix.client.gui.settings.LabelRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.modules.combat.CooldownKind;
import com.brisarix.client.modules.combat.CooldownsModule;
import com.brisarix.client.modules.utility.ContainerTooltipsModule;
import com.brisarix.client.modules.utility.InventoryGuiTweakModule;
import com.brisarix.client.modules.utility.NoItemClicksModule;
import com.brisarix.client.modules.world.BetterF3Module;
import com.brisarix.client.modules.world.FakeCoordinatesModule;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The utility and world modules' own pages. */
class UtilityPagesTest {

    /**
     * Names of the page's LabelRows as currently laid out, so a call made after a change sees the
     * rows that change added or removed.
     */
    private static List<String> rowNames() {
        return labels().stream().map(LabelRow::name).toList();
    }

    /**
     * MouseModel.regions splits the model's rectangle into one region per button; the click goes
     * to that region's centre, rounded down by integer division, so a region at x 10 with width 9
     * is clicked at x 14.
     */
    private static void clickButtonOf(Rect model, MouseModel.Button button) throws Exception {
        MouseModel.Region region = MouseModel.regions(model.x(), model.y(), model.width(), model.height()).get(button);
        clickAt(region.x() + region.width() / 2, region.y() + region.height() / 2);
    }

    @Test
    void noItemClicksProtectsTheButtonClickedOnTheMouse() throws Exception {
        NoItemClicksModule clicks = (NoItemClicksModule) openPage("No Item Clicks");
        Rect model = (Rect) Menu.get(page(), "mouseModelBounds");
        // Button 0 is the left button here, matching the Disable Left Click entry checked below.
        boolean left = clicks.isProtected(0);
        clickButtonOf(model, MouseModel.Button.LMB);
        assertEquals(!left, clicks.isProtected(0));
        assertEquals(!left, saved("No Item Clicks", "Disable Left Click").getAsBoolean());
        boolean right = clicks.isProtected(1);
        clickButtonOf((Rect) Menu.get(page(), "mouseModelBounds"), MouseModel.Button.RMB);
        assertEquals(!right, clicks.isProtected(1));
        // The middle button is shown but cannot be protected.
        clickButtonOf((Rect) Menu.get(page(), "mouseModelBounds"), MouseModel.Button.MMB);
        // Checked as plainly false, not as a flip, whatever state the middle button was in before
        // its click.
        assertFalse(clicks.isProtected(2));
    }

    @Test
    void inventoryScaleLevelsAreCappedByTheWindow() throws Exception {
        InventoryGuiTweakModule inventory = (InventoryGuiTweakModule) openPage("Inventory GUI Tweak");
        // The clicks below are made relative to this first ScaleLevelSlider's left edge, at a
        // height of 8 inside it.
        ScaleLevelSlider slider = all(ScaleLevelSlider.class).getFirst();
        // Far right asks for 6x; this 854x480 window leaves room for 2x at most.
        click(slider, slider.method_25368() - 7, 8);
        // The value is held at 2.0 even though the click asked for the top level.
        assertEquals(2.0, inventory.scaleLevel().getValue());
        // The notch a sixth of the way along is 1x.
        int track = slider.method_25368() - 1 - 12;
        // The track is the slider's width less 13 pixels and starts 6 in from its left edge; a
        // slider 121 wide has a 108 track, so the click lands at 6 + 18 = 24.
        click(slider, 6 + Math.round(track / 6.0F), 8);
        assertEquals(1.0, inventory.scaleLevel().getValue());
        assertEquals(1.0, saved("Inventory GUI Tweak", "Inventory Scale Level").getAsDouble());
        // The slider also draws its level as text, so a 1x label must be among the drawn strings.
        assertTrue(drawn().stream().anyMatch(t -> t.contains("1x")));
    }

    @Test
    void containerTooltipsOffersAHintOnlyForAHeldKey() throws Exception {
        ContainerTooltipsModule tooltips = (ContainerTooltipsModule) openPage("Container ToolTips");
        // The page opens in a mode that shows the Hint row, and the test ends back in Shift, where
        // it shows again.
        assertTrue(rowNames().contains("Hint"));
        chip(row(ChipRow.class, "Show"), "Always");
        assertEquals("Always", tooltips.mode().getValue());
        assertEquals("Always", saved("Container ToolTips", "Mode").getAsString());
        // Always needs no held key, so the Hint row leaves the layout once that mode is picked.
        assertFalse(rowNames().contains("Hint"));
        chip(row(ChipRow.class, "Show"), "Shift");
        assertTrue(rowNames().contains("Hint"));
    }

    @Test
    void cooldownsPicksTheItemsItTracks() throws Exception {
        CooldownsModule cooldowns = (CooldownsModule) openPage("Cooldowns");
        boolean horn = cooldowns.shownSetting(CooldownKind.GOAT_HORN).getValue();
        // Menu.reveal scrolls the Horn icon toggle into view before it is clicked; the flip is
        // saved under Goat Horn, not under the toggle's label.
        click(Menu.reveal(w -> w instanceof IconToggle && Menu.label(w).equals("Horn")));
        assertEquals(!horn, cooldowns.shownSetting(CooldownKind.GOAT_HORN).getValue());
        assertEquals(!horn, saved("Cooldowns", "Goat Horn").getAsBoolean());
        // Picking the Column chip writes the chip's text as the Layout entry.
        chip(row(ChipRow.class, "Layout"), "Column");
        assertEquals("Column", saved("Cooldowns", "Layout").getAsString());
    }

    @Test
    void betterF3CardsSwitchModulesAndTheirLines() throws Exception {
        BetterF3Module f3 = (BetterF3Module) openPage("Better F3");
        // Tab 1, the second tab, holds the module cards; tab(0) at the end returns to the first.
        tab(1);
        class_339 header = Menu.reveal(w -> Menu.label(w).equals("Coordinates"));
        // The card's switch is the ToggleSwitch whose method_46427 value is the header's plus 2;
        // orElseThrow fails the test if there is none.
        ToggleSwitch on = all(ToggleSwitch.class).stream()
                .filter(t -> t.method_46427() == header.method_46427() + 2).findFirst().orElseThrow();
        boolean enabled = f3.layout().isEnabled("coords");
        click(on);
        assertEquals(!enabled, f3.layout().isEnabled("coords"));
        // The whole layout is saved as one string, parsed back with F3Layout.parse to check the
        // coords entry.
        assertEquals(!enabled, F3Layout.parse(saved("Better F3", "Layout").getAsString()).isEnabled("coords"));
        int widgets = Menu.widgets().size();
        // Clicking the card's header opens it; the second click below closes it again.
        click(Menu.reveal(w -> Menu.label(w).equals("Coordinates")));
        assertTrue(Menu.widgets().size() > widgets, "the card opens onto its line chips");
        click(Menu.reveal(w -> Menu.label(w).equals("Coordinates")));
        tab(0);
    }

    @Test
    void fakeCoordinatesStepsTypesRandomizesAndResets() throws Exception {
        FakeCoordinatesModule fake = (FakeCoordinatesModule) openPage("Fake Coordinates");
        // Reset first, so the + step starts from 0 whatever earlier runs left.
        click(button("Reset"));
        assertEquals(0.0, fake.offsetX().getValue());
        click(Menu.reveal(w -> Menu.label(w).equals("+")));
        // One press of + moves the X offset from 0 to 1024.
        assertEquals(1024.0, fake.offsetX().getValue());
        assertEquals(1024.0, saved("Fake Coordinates", "X Offset").getAsDouble());
        class_342 field = row(class_342.class, "Z Offset");
        // The click goes 2 pixels in from the field's right edge before 2000 is typed.
        click(field, field.method_25368() - 2, 5);
        game.type("2000");
        // Offsets round to a multiple of 128.
        assertEquals(2048.0, fake.offsetZ().getValue());
        // 2000 / 128 is 15.625, and 16 × 128 gives the 2048 asserted here and in the saved file.
        assertEquals(2048.0, saved("Fake Coordinates", "Z Offset").getAsDouble());
        click(button("Randomize"));
        DoubleSetting x = fake.offsetX();
        // Randomize may give any X, but it must still be a whole multiple of 128, so the remainder
        // must be exactly 0.
        assertEquals(0.0, x.getValue() % 128.0, 0.0);
        click(button("Reset"));
        // Reset also zeroes the End X Offset entry, which no step above set.
        assertEquals(0.0, saved("Fake Coordinates", "End X Offset").getAsDouble());
    }

    @Test
    void hurtCamShowsItsLoopedHitAboveItsRows() throws Exception {
        openPage("Hurt Cam");
        List<String> text = drawn();
        // The looped preview may be at either moment when the frame is drawn, so either label
        // passes; the drawn text is printed on failure.
        assertTrue(text.contains("Hit") || text.contains("Idle"), text.toString());
        assertTrue(rowNames().contains("Hurt Tilt"));
    }
}
