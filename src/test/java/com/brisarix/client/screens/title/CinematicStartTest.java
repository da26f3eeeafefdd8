/*
 * Starts the client with the cinematic intro already on in its settings file, then checks how the
 * title screen behaves. The static initializer writes that file before the test first touches
 * TitleGame.game. The test checks that startup asks for no restart, that a swapped-in title screen
 * shows a black card until Escape skips it, and that a title screen opened afterwards shows its
 * menu straight away.
 */
package com.brisarix.client.screens.title;

import static com.brisarix.client.screens.title.TitleGame.game;
import static com.brisarix.client.screens.title.TitleGame.openTitle;
import static com.brisarix.client.screens.title.TitleGame.pixel;
import static com.brisarix.client.screens.title.TitleGame.settle;
import static com.brisarix.client.screens.title.TitleGame.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brisarix.client.TestGame;
import com.brisarix.client.gui.title.TitleTakeover;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_437;
import net.minecraft.class_442;
import org.junit.jupiter.api.Test;

/** A game started with the cinematic intro on. */
class CinematicStartTest {
    static {
        try {
            // createDirectories does not fail when the config folder already exists, so the write
            // goes ahead either way.
            Path config = Files.createDirectories(TestGame.gameDir().resolve("config"));
            Files.writeString(config.resolve("brisarix-client-settings.json"), "{\"Cinematic Intro\": true}");
        } catch (IOException e) {
            // Wrapped because a static initializer cannot throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void theIntroPlaysOnceFromTheCardAndAsksNoRestart() throws Exception {
        class_437 start = game.client.field_1755;
        game.tick(1);
        assertSame(start, game.client.field_1755, "an intro on at startup asks for no restart");

        show(TitleTakeover.swap(game.client, new class_442()));
        // pixel draws a fresh frame; opaque black at (5, 5) marks the card.
        assertEquals(0xFF000000, pixel(5, 5), "the black card");
        game.command("key ESCAPE");
        settle();
        assertNotEquals(0xFF000000, pixel(5, 5));

        openTitle();
        assertNotEquals(0xFF000000, pixel(5, 5), "a title screen opened later shows the menu at once");
    }
}
