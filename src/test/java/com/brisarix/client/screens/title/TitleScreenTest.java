/*
 * Exercises the title screens through a running client. It covers the extras TitleMenu adds to a
 * class_442 screen, the BrisarixTitleScreen menu column, the Vanilla Menu button, the cinematic
 * intro and its restart prompt, Low-End Mode, scenery, music volume, the figure and other mods'
 * buttons. Tests drive the client with TitleGame's helpers. They read results from the shown
 * screen in field_1755, from the saved settings JSON through saved(), and from single pixels of
 * drawn frames. Each test resets what it changes before it ends. Any test that stops the game sets
 * running back to true.
 */
package com.brisarix.client.screens.title;

import static com.brisarix.client.screens.title.TitleGame.click;
import static com.brisarix.client.screens.title.TitleGame.game;
import static com.brisarix.client.screens.title.TitleGame.openTitle;
import static com.brisarix.client.screens.title.TitleGame.pixel;
import static com.brisarix.client.screens.title.TitleGame.saved;
import static com.brisarix.client.screens.title.TitleGame.settle;
import static com.brisarix.client.screens.title.TitleGame.show;
import static com.brisarix.client.screens.title.TitleGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.preview.PausePreview;
import com.brisarix.client.gui.CosmeticsScreen;
import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleMenu;
import com.brisarix.client.gui.title.TitleTakeover;
import com.brisarix.client.mixin.ScreenAccessor;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_374;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The title screens and what a player does there: one test per job. */
class TitleScreenTest {

    @BeforeAll
    static void startTheGame() {
        // Before any setting is touched: the client reads its game folder as it starts.
        assertNotNull(game);
    }

    @Test
    void vanillasTitleScreenGetsTheBellThePreviewAndAWayBack() throws Exception {
        // At GUI scale 1 there is room for the preview left of vanilla's buttons.
        game.client.method_22683().method_15997(1);
        try {
            // TitleMenu is run by hand on this class_442, with the screen's own child adder passed
            // in through ScreenAccessor.
            class_442 vanilla = new class_442();
            show(vanilla);
            // What TitleScreenMixin does at the end of the vanilla title screen's init.
            new TitleMenu(vanilla).init(game.client, ((ScreenAccessor) vanilla)::brisarix$addDrawableChild);
            // A PausePreview must already be among the children after this single frame.
            game.frame();
            assertTrue(vanilla.method_25396().stream().anyMatch(PausePreview.class::isInstance),
                    "the cosmetic preview is placed on the first frame");

            // The bell opens; the next click closes it and does not reach vanilla's Quit button below.
            game.command("click 836 18");
            // If the bell's closing click leaked through, the Quit row would stop the game, so
            // running must still be true.
            click(widget("menu.quit"));
            assertTrue(game.client.running);
            // Escape closes the open bell and leaves the screen.
            game.command("click 836 18");
            game.command("key ESCAPE");
            // The Escape press spent on the bell leaves the same screen shown.
            assertSame(vanilla, game.client.field_1755);

            // With the takeover off, the Brisarix Menu button must save it as on again. The screen
            // that button opens must still come out of TitleTakeover.swap as a
            // BrisarixTitleScreen.
            Brisarix.clientSettings().animatedTitleScreen().setValue(false);
            click(widget("Brisarix Menu"));
            assertTrue(saved().get("Animated Title Screen").getAsBoolean());
            assertInstanceOf(BrisarixTitleScreen.class, TitleTakeover.swap(game.client, game.client.field_1755),
                    "the title screen the button opens is swapped again");
        } finally {
            // GUI scale 2 is put back even when an assertion above fails.
            game.client.method_22683().method_15997(2);
        }
    }

    @Test
    void theMenuColumnReplacesVanillasButtonsAndItsRowsWork() throws Exception {
        openTitle();
        // Collects, in child order, the labels of the children whose class has the simple name
        // MenuTextButton, to compare against the expected column.
        List<String> rows = game.client.field_1755.method_25396().stream()
                .filter(c -> c.getClass().getSimpleName().equals("MenuTextButton"))
                .map(c -> ((class_339) c).method_25369().getString()).toList();
        // Vanilla's rows keep their translation keys in the stand-in; Realms, language and accessibility are gone.
        assertEquals(List.of("menu.singleplayer", "menu.multiplayer", "Store", "menu.options", "menu.quit"), rows);
        // No class_4185 labelled menu.online may remain among the children.
        assertFalse(game.client.field_1755.method_25396().stream()
                .anyMatch(c -> c instanceof class_4185 b && b.method_25369().getString().equals("menu.online")));

        // The Quit row forwards to vanilla's Quit button, which stops the game.
        click(widget("menu.quit"));
        assertFalse(game.client.running);
        // Undoes the stop so that the shared client keeps working for the steps and tests that
        // follow.
        game.client.running = true;

        click(widget("Store"));
        assertInstanceOf(CosmeticsScreen.class, game.client.field_1755);
    }

    @Test
    void vanillaMenuTurnsTheTakeoverOff() throws Exception {
        openTitle();
        click(widget("Vanilla Menu"));
        // The exact class must be class_442, not a subclass, and Animated Title Screen is saved as
        // false. With that setting off, swap hands a new class_442 back unchanged.
        assertSame(class_442.class, game.client.field_1755.getClass());
        assertFalse(saved().get("Animated Title Screen").getAsBoolean());
        class_442 vanilla = new class_442();
        assertSame(vanilla, TitleTakeover.swap(game.client, vanilla), "vanilla's title screen is left alone");
        // Turns the takeover back on for the tests that follow.
        Brisarix.clientSettings().animatedTitleScreen().setValue(true);
    }

    @Test
    void cinematicIntroAsksWhenAndWatchNowPlaysTheIntro() throws Exception {
        BrisarixTitleScreen title = openTitle();
        click(widget("Cinematic Intro"));
        // The first click only asks when, with a class_410 screen, before anything is saved.
        assertInstanceOf(class_410.class, game.client.field_1755);
        click(widget("Watch Now"));
        assertTrue(saved().get("Cinematic Intro").getAsBoolean());
        // Watch Now saves the setting and replaces the screen with a new BrisarixTitleScreen that
        // plays the intro.
        BrisarixTitleScreen replay = assertInstanceOf(BrisarixTitleScreen.class, game.client.field_1755);
        assertNotSame(title, replay);
        // The intro opens on its black card.
        assertEquals(0xFF000000, pixel(5, 5));

        // Space skips it, and the menu comes in.
        game.command("key SPACE");
        settle();
        assertNotEquals(0xFF000000, pixel(5, 5));

        // Turning it off takes effect at once.
        click(widget("Cinematic Intro"));
        // Turning the intro off opens no screen, so the same instance stays shown.
        assertSame(replay, game.client.field_1755);
        assertFalse(saved().get("Cinematic Intro").getAsBoolean());
    }

    @Test
    void lowEndModeToggleIsSavedAndLightsTheButton() throws Exception {
        openTitle();
        class_339 button = widget("Low-End Mode");
        // One pixel just inside the button's top-left corner is sampled each time.
        int x = button.method_46426() + 1;
        int y = button.method_46427() + 1;
        // Off means red below 0x60 and on means red above 0x80. A colour between the two passes
        // neither check.
        assertTrue(red(pixel(x, y)) < 0x60);
        click(button);
        assertEquals("On", saved().get("Low-End Mode").getAsString());
        // Its "Low-End Mode On" toast slides in over this corner: only the button is looked at.
        game.client.toastManager = new class_374();
        assertTrue(red(pixel(x, y)) > 0x80, "the button is drawn in the accent colour");
        click(button);
        assertEquals("Off", saved().get("Low-End Mode").getAsString());
        // The toast manager is replaced again before the Off check, for the same reason.
        game.client.toastManager = new class_374();
        assertTrue(red(pixel(x, y)) < 0x60);
        // Back to Auto, the value TitleRulesTest also restores.
        Brisarix.clientSettings().lowEndMode().setValue("Auto");
    }

    private static int red(int argb) {
        // Takes bits 16 to 23 of an ARGB int. For example, 0xFF8040C0 >> 16 is 0xFF80, and masking
        // with 0xFF leaves 0x80.
        return argb >> 16 & 0xFF;
    }

    @Test
    void sceneryPickerSwitchesTheTheme() throws Exception {
        openTitle();
        click(widget("Scenery"));
        settle();
        // Cards for Crimson, Cherry Blossom and More Scenery, 119 px wide and 10 px apart, centred.
        game.command("click 213 128");
        game.tick(2);
        assertEquals("Cherry Blossom", saved().get("Title Theme").getAsString());
        assertInstanceOf(BrisarixTitleScreen.class, game.client.field_1755);
        settle();
        // Counts over the top-left 40 by 20 block: i % 40 walks the columns and i / 40 the rows 0
        // to 19, 800 pixels in all.
        BufferedImage frame = game.frame().image();
        int blue = 0;
        for (int i = 0; i < 800; i++) {
            int sky = frame.getRGB(i % 40, i / 40);
            // A pixel counts as blue when its low byte, the blue channel, is larger than its red
            // channel.
            blue += (sky & 0xFF) > red(sky) ? 1 : 0;
        }
        // More than 700 of the 800 pixels, over 87.5 percent, must be blue.
        assertTrue(blue > 700, "the cherry grove's blue sky is drawn");
        // Puts Crimson back, which the scenery checks in TitleRulesTest depend on.
        Brisarix.clientSettings().titleTheme().setValue("Crimson");
    }

    @Test
    void musicSliderSetsTheVolumeAndSavesOnRelease() throws Exception {
        openTitle();
        class_339 slider = widget("Menu Music");
        // The rail runs 61 px from 16 px into the widget.
        game.command("drag " + (slider.method_46426() + 77) + " 218 " + (slider.method_46426() + 46.5) + " 218");
        assertEquals(0.5, Brisarix.clientSettings().menuMusicVolume().getValue(), 1e-9);
        assertEquals(0.5, saved().get("Menu Music Volume").getAsDouble(), 1e-9);
        assertEquals("Menu Music: 50%", slider.method_25369().getString());
        // Restores full volume for later tests.
        Brisarix.clientSettings().menuMusicVolume().setValue(1.0);
    }

    @Test
    void clickingTheFigureOpensTheWardrobeAndEscapeClosesIt() throws Exception {
        openTitle();
        class_339 store = widget("Store");
        // The figure stands right of the menu column, from y 75 to its feet at 176.
        game.command("click 235 130");
        settle();
        // The Store row's right edge (x + width) lying below 0 shows that the whole column has
        // left the screen to the left.
        assertTrue(store.method_46426() + store.method_25368() < 0, "the menu column slides away");
        game.command("key ESCAPE");
        settle();
        assertTrue(store.method_46426() > 0, "the menu column is back");
        assertInstanceOf(BrisarixTitleScreen.class, game.client.field_1755);
    }

    @Test
    void anotherModsButtonBecomesASquareInTheCornerRow() throws Exception {
        BrisarixTitleScreen title = openTitle();
        // A one-element array lets the lambda count presses.
        int[] pressed = {0};
        // As an account switcher adds its button once the title screen is built.
        ((ScreenAccessor) title).brisarix$addDrawableChild(new class_4185(10, 10, 100, 20,
                class_2561.method_43470("Accounts"), b -> pressed[0]++) { });
        game.frame();
        class_339 square = widget("Accounts");
        // widget now finds a replacement that is not a class_4185. It is 20 px wide at y 8, and it
        // must still run the original's press action once.
        assertFalse(square instanceof class_4185, "the original is replaced");
        assertEquals(20, square.method_25368());
        assertEquals(8, square.method_46427());
        settle();
        click(square);
        assertEquals(1, pressed[0], "the square forwards the click");
    }

    @Test
    void turningTheIntroOnElsewhereOffersARestart() throws Exception {
        class_442 vanilla = new class_442();
        show(vanilla);
        // Starts from off and ticks once, so that the switch to true is seen as a change while a
        // class_442 is shown.
        Brisarix.clientSettings().cinematicIntro().setValue(false);
        game.tick(1);
        // As the Client Settings page turns it on.
        Brisarix.clientSettings().cinematicIntro().setValue(true);
        game.tick(1);
        // The change brings up a class_410 prompt over the class_442.
        assertInstanceOf(class_410.class, game.client.field_1755);
        click(widget("Restart later"));
        assertSame(vanilla, game.client.field_1755);
        game.tick(1);
        // A further tick after Restart later must not ask again.
        assertSame(vanilla, game.client.field_1755, "the same change is asked about once");

        // Turning the setting off and on again counts as a new change and prompts again. This time
        // Restart now stops the game.
        Brisarix.clientSettings().cinematicIntro().setValue(false);
        game.tick(1);
        Brisarix.clientSettings().cinematicIntro().setValue(true);
        game.tick(1);
        click(widget("Restart now"));
        assertFalse(game.client.running);
        game.client.running = true;
        // Leaves the intro off for later tests, with a tick so the client sees the change.
        Brisarix.clientSettings().cinematicIntro().setValue(false);
        game.tick(1);
    }
}
