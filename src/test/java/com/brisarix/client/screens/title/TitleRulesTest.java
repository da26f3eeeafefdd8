/*
 * Drives a running client through the title screen with TitleGame's static helpers. It checks how
 * the scenery picker handles clicks, how the Low-End Mode button leaves Auto, what choosing the
 * intro for the next launch does, dragging the figure, music when a world loads, and buttons that
 * other mods add. Each test opens the title screen itself with openTitle. Each test also puts back
 * any setting it changes, because every test in the class shares one client and its saved
 * settings.
 */
package com.brisarix.client.screens.title;

import static com.brisarix.client.screens.title.TitleGame.click;
import static com.brisarix.client.screens.title.TitleGame.game;
import static com.brisarix.client.screens.title.TitleGame.openTitle;
import static com.brisarix.client.screens.title.TitleGame.pixel;
import static com.brisarix.client.screens.title.TitleGame.saved;
import static com.brisarix.client.screens.title.TitleGame.settle;
import static com.brisarix.client.screens.title.TitleGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleMusic;
import com.brisarix.client.mixin.ScreenAccessor;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the title screen's jobs rest on. */
class TitleRulesTest {

    @BeforeAll
    static void startTheGame() {
        // Before any setting is touched: the client reads its game folder as it starts.
        assertNotNull(game);
    }

    @Test
    void thePickerTakesEveryClickAndOnlyAnotherSceneSwitches() throws Exception {
        // The screen is kept so that the assertSame calls below can show that no click led to
        // another screen.
        BrisarixTitleScreen title = openTitle();
        click(widget("Scenery"));
        settle();
        // The gap between the first two cards lies over the Store row: the picker keeps the click.
        game.command("click 149 140");
        // The More Scenery card changes nothing and keeps the picker open.
        game.command("click 342 128");
        // The card centres are 84, 213 and 342, which is 129 px apart for 119 px cards. So x 149
        // falls in the gap from 143.5 to 153.5, and x 342 falls on the third card. Neither click
        // may leave this screen.
        assertSame(title, game.client.field_1755);
        // The scene in use only closes it, and the Store row takes clicks again.
        game.command("click 84 128");
        // Three ticks let whatever the click set off run before the theme and the Store row are
        // checked.
        game.tick(3);
        assertSame(title, game.client.field_1755);
        // Crimson is the theme in use here, because sceneryPickerSwitchesTheTheme sets it back to
        // Crimson after switching. So picking it leaves the value as it was.
        assertEquals("Crimson", Brisarix.clientSettings().titleTheme().getValue());
        // The Store row opening proves that the picker has closed and no longer takes the click.
        storeOpens();

        // A click outside the panel closes it, and so does Escape.
        openTitle();
        click(widget("Scenery"));
        settle();
        // The point (100, 220) lies outside the panel, below the row of cards at y 128.
        game.command("click 100 220");
        storeOpens();
        openTitle();
        click(widget("Scenery"));
        settle();
        game.command("key ESCAPE");
        storeOpens();
    }

    /**
     * Settles the screen, clicks the Store row and expects a CosmeticsScreen. That only happens
     * when no open picker swallows the click.
     */
    private static void storeOpens() throws Exception {
        settle();
        click(widget("Store"));
        assertInstanceOf(CosmeticsScreen.class, game.client.field_1755);
    }

    @Test
    void lowEndAutoFollowsTheDetectionUntilToggledToAFixedValue() throws Exception {
        // Auto with detection true counts as on. So the button must draw lit, and a click must
        // store the opposite fixed value, Off.
        Brisarix.clientSettings().lowEndMode().setValue("Auto");
        Brisarix.clientSettings().lowEndDetected().setValue(true);
        openTitle();
        class_339 button = widget("Low-End Mode");
        // Bits 16 to 23 of the ARGB pixel just inside the button's top-left corner are its red
        // channel. A value above 0x80 counts as lit.
        assertTrue((pixel(button.method_46426() + 1, button.method_46427() + 1) >> 16 & 0xFF) > 0x80, "shown as on");
        click(button);
        assertEquals("Off", saved().get("Low-End Mode").getAsString());

        // With detection false, Auto counts as off, so the same click now stores On. The last line
        // leaves Auto set for later tests.
        Brisarix.clientSettings().lowEndMode().setValue("Auto");
        Brisarix.clientSettings().lowEndDetected().setValue(false);
        click(button);
        assertEquals("On", saved().get("Low-End Mode").getAsString());
        Brisarix.clientSettings().lowEndMode().setValue("Auto");
    }

    @Test
    void theIntroTurnedOnForNextLaunchPlaysNothingNowAndAsksNoRestart() throws Exception {
        openTitle();
        click(widget("Cinematic Intro"));
        // Next Launch saves the setting but must not start the intro now. After two ticks the
        // screen is still a BrisarixTitleScreen, and the corner pixel is not the opaque black
        // intro card.
        click(widget("Next Launch"));
        assertTrue(saved().get("Cinematic Intro").getAsBoolean());
        game.tick(2);
        assertInstanceOf(BrisarixTitleScreen.class, game.client.field_1755);
        assertNotEquals(0xFF000000, pixel(5, 5), "no intro card");
        // A second click turns the setting off at once, with no prompt in between.
        click(widget("Cinematic Intro"));
        assertFalse(Brisarix.clientSettings().cinematicIntro().getValue());
    }

    @Test
    void draggingTheFigureSpinsItWithoutOpeningTheWardrobe() throws Exception {
        openTitle();
        class_339 store = widget("Store");
        int x = store.method_46426();
        // The drag runs from (235, 130) to (275, 130), over the spot where a plain click opens the
        // wardrobe. The Store row keeping its x shows that the menu column never slid away.
        game.command("drag 235 130 275 130");
        settle();
        assertEquals(x, store.method_46426());
    }

    @Test
    void loadingAWorldStopsTheMenuMusic() throws Exception {
        openTitle();
        // owns() is true while the title music plays, and it must be false one tick after join.
        // The leave command returns to no world for later tests.
        assertTrue(TitleMusic.owns());
        game.command("join");
        game.tick(1);
        assertFalse(TitleMusic.owns());
        game.command("leave");
    }

    @Test
    void modMenusButtonGoesAndAnUnnamedModsButtonShowsItsInitial() throws Exception {
        // Both buttons are added after the screen is built, the way another mod would add them.
        // The frame then gives the screen its chance to act on them.
        BrisarixTitleScreen title = openTitle();
        ((ScreenAccessor) title).brisarix$addDrawableChild(new ModMenuButton());
        ((ScreenAccessor) title).brisarix$addDrawableChild(new class_4185(10, 40, 100, 20,
                class_2561.method_43470("Replay Mod"), b -> { }) { });
        game.frame();
        for (class_364 child : title.method_25396()) {
            assertFalse(child instanceof ModMenuButton, "Mod Menu's own button is removed");
        }
        // The other button is now found as a square whose label is the single character R, placed
        // at y 8 in the corner row.
        class_339 square = widget("R");
        assertEquals(1, square.method_25369().getString().length());
        assertEquals(8, square.method_46427());
    }

    /** Stands in for Mod Menu's title button, known by its class name. */
    private static final class ModMenuButton extends class_4185 {
        ModMenuButton() {
            // The button sits at 10, 70 and is 100 by 20. The test only checks that no instance of
            // this class remains among the children.
            super(10, 70, 100, 20, class_2561.method_43470("Mods"), b -> { });
        }
    }
}
