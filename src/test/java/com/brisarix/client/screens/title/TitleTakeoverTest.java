/*
 * Checks TitleTakeover.swap, which decides what screen the client opens in place of the one asked
 * for. It also checks when the title screen gives way for the rest of the session. The tests run
 * in a fixed order because the second one leaves the takeover off for the whole session. After it,
 * swap returns even a plain class_442 unchanged, so it must come last.
 */
package com.brisarix.client.screens.title;

import static com.brisarix.client.screens.title.TitleGame.game;
import static com.brisarix.client.screens.title.TitleGame.openTitle;
import static com.brisarix.client.screens.title.TitleGame.show;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleMusic;
import com.brisarix.client.gui.title.TitleTakeover;

import net.minecraft.class_442;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Which screens TitleScreenSwapMixin replaces, and the title screen giving way for the session (last: it lasts). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleTakeoverTest {

    @BeforeAll
    static void startTheGame() {
        // Before any setting is touched: the client reads its game folder as it starts.
        assertNotNull(game);
    }

    @Test
    @Order(1)
    void onlyVanillasOwnTitleScreenOrNoScreenWithoutAWorldIsSwapped() throws Exception {
        // A plain class_442 becomes a BrisarixTitleScreen. A BrisarixTitleScreen, or an anonymous
        // class_442 subclass, comes back as the same instance.
        assertInstanceOf(BrisarixTitleScreen.class, TitleTakeover.swap(game.client, new class_442()));
        BrisarixTitleScreen swapped = new BrisarixTitleScreen();
        assertSame(swapped, TitleTakeover.swap(game.client, swapped), "an already swapped screen passes");
        class_442 other = new class_442() { };
        assertSame(other, TitleTakeover.swap(game.client, other), "another mod's title screen is left alone");

        // A null screen with no world open becomes the title screen. Inside a world, null stays
        // null.
        assertInstanceOf(BrisarixTitleScreen.class, TitleTakeover.swap(game.client, null));
        game.command("join");
        assertNull(TitleTakeover.swap(game.client, null), "closing a screen in a world stays closing");
        game.command("leave");

        // With Animated Title Screen off, even a plain class_442 is returned as it is. The setting
        // is turned back on before the second test.
        Brisarix.clientSettings().animatedTitleScreen().setValue(false);
        class_442 vanilla = new class_442();
        assertSame(vanilla, TitleTakeover.swap(game.client, vanilla));
        Brisarix.clientSettings().animatedTitleScreen().setValue(true);
    }

    @Test
    @Order(2)
    void aTitleScreenLeftWithoutInputGivesWayForTheSession() throws Exception {
        // Left after a key press, or for a world: it stays.
        openTitle();
        // A key press counts as input, so moving on to a new class_442 does not end the takeover.
        // openTitle works again after that, and after joining and leaving a world.
        game.command("key TAB");
        game.client.method_1507(new class_442());
        openTitle();
        game.command("join");
        game.command("leave");

        openTitle();
        assertTrue(TitleMusic.owns());
        // As an auto-join mod moves on from the title screen before the player did anything.
        game.client.method_1507(new class_442());
        assertFalse(TitleMusic.owns(), "its music stops");
        class_442 vanilla = new class_442();
        // From here on, swap returns a plain class_442 unchanged.
        assertSame(vanilla, TitleTakeover.swap(game.client, vanilla));
    }
}
