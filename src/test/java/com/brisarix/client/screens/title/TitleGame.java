/*
 * Holds the one client the title screen tests share, and the steps a player takes there. start
 * launches it and swaps in a resource manager that answers the title animation file with a
 * generated JSON, so every clip is the same looping idle with a fixed camera. show, openTitle and
 * settle put a screen in place and run frames until it rests. pixel, widget and click let tests
 * read the frame, find a widget and press it, and saved rereads the settings file from disk.
 */
package com.brisarix.client.screens.title;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.brisarix.client.TestGame;
import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleTakeover;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** The client with a title scene, and what a player does on the title screen. */
final class TitleGame {
    /**
     * Started once, when TitleGame is first used, and shared by every test that reads it.
     */
    static final Launcher game = start();

    private TitleGame() {
    }

    private static Launcher start() {
        Launcher game = TestGame.start();
        // The first commit ships no title animation, so the figure would never stand in view. In
        // this scene it stands at the origin, the camera five blocks in front of it.
        String idle = "{\"loop\": true, \"animation_length\": 2, \"bones\": {\"root\": {\"position\": [0, 0, 0]},"
                + " \"camera\": {\"position\": [0, 24, 80]}, \"target\": {\"position\": [0, 16, 0]}}}";
        // The opening text is 16 characters long, so the length check below adds a comma only
        // before the second and later clips.
        StringBuilder json = new StringBuilder("{\"animations\": {");
        for (String clip : List.of("idle_enter", "idle_breathe", "idle_look", "idle_tower", "idle_stretch",
                "idle_menace", "idle_shift")) {
            json.append(json.length() > 16 ? ", " : "").append("\"animation.brisarix.title.").append(clip)
                    .append("\": ").append(idle);
        }
        String animations = json.append("}}").toString();
        // Only the title animation path is answered from the string; every other id goes to
        // class_3300's default openAsReader.
        game.client.resourceManager = new class_3300() {
            @Override
            public BufferedReader openAsReader(class_2960 id) throws IOException {
                return id.method_12832().equals("animations/title.animation.json")
                        ? new BufferedReader(new StringReader(animations)) : class_3300.super.openAsReader(id);
            }
        };
        return game;
    }

    /** What TitleScreenSwapMixin does as the game opens its title screen; then frames until the menu is at rest. */
    static BrisarixTitleScreen openTitle() throws Exception {
        class_437 screen = TitleTakeover.swap(game.client, new class_442());
        show(screen);
        // settle's frames run before the type check, so callers get the screen once it is at rest.
        settle();
        return assertInstanceOf(BrisarixTitleScreen.class, screen);
    }

    static void show(class_437 screen) throws Exception {
        // A title screen left without any input gives way for the session, so a player clicks on
        // the one still open before the next screen comes.
        if (game.client.field_1755 instanceof BrisarixTitleScreen) {
            game.command("click 0 120");
        }
        game.client.method_1507(screen);
    }

    static void settle() {
        // A fixed 60 frames, not a wait on any condition.
        for (int i = 0; i < 60; i++) {
            game.frame();
        }
    }

    static int pixel(int x, int y) {
        // Each call draws a new frame and takes the ARGB colour at that point of its image.
        return game.frame().image().getRGB(x, y);
    }

    static class_339 widget(String label) {
        for (class_364 child : game.client.field_1755.method_25396()) {
            // The first class_339 child whose label starts with the given text wins, so a short
            // prefix can match an earlier widget.
            if (child instanceof class_339 widget && widget.method_25369().getString().startsWith(label)) {
                return widget;
            }
        }
        // The failure names the screen that was open at the time.
        throw new AssertionError("no widget " + label + " on " + game.screenName());
    }

    static void click(class_339 widget) throws Exception {
        // Clicks the widget's centre: left edge plus half the width, top plus half the height,
        // each rounded down.
        game.command("click " + (widget.method_46426() + widget.method_25368() / 2) + " "
                + (widget.method_46427() + widget.method_25364() / 2));
    }

    static JsonObject saved() throws IOException {
        // Read from disk on each call, so it reflects what has been written so far.
        return JsonParser.parseString(Files.readString(TestGame.gameDir()
                .resolve("config/brisarix-client-settings.json"))).getAsJsonObject();
    }
}
