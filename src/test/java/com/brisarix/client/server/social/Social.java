/*
 * Helpers the social tests share to drive one running client as a player would. They start or
 * reuse the game with the backend, run launcher commands, read the text the last frame drew, and
 * click widgets by label. Click and scroll positions are sent in window pixels, so widget
 * coordinates are multiplied by scale(), which is 1 outside the module menu. until polls a
 * condition between ticks and frames with a 20 s limit, and menu reaches a sidebar page through
 * the HUD editor.
 */
package com.brisarix.client.server.social;

import static org.junit.jupiter.api.Assertions.fail;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.MenuScale;
import com.brisarix.client.gui.scale.GuiScaleLevels;

import host.Launcher;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1041;
import net.minecraft.class_339;
import net.minecraft.class_437;

/** The client with the backend replacement, and what a player does with it; shared by the social tests. */
final class Social {
    private Social() {
    }

    static Launcher game() {
        // Every helper goes through this, so all of them act on the launcher startWithBackend
        // returns.
        return TestGame.startWithBackend();
    }

    static String run(String command) {
        try {
            return game().command(command);
        } catch (Exception e) {
            // Checked failures from the launcher become unchecked ones with the command as the
            // message. This lets lambdas and helpers call run without a throws clause.
            throw new IllegalStateException(command, e);
        }
    }

    static class_437 screen() {
        return game().client.field_1755;
    }

    /** Every text drawn in one frame. */
    static List<String> drawn() {
        return game().frame().drawnText();
    }

    /** Ticks (and draws, as the game does between ticks) until {@code done}, for at most 20 s of real time. */
    static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            // fail throws, so the loop ends here once 20 s have passed. Each round sleeps 20 ms,
            // ticks once and draws one frame.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            sleep(20);
            run("tick");
            game().frame();
        }
    }

    /** In a world, with the HUD editor the menu key opens. */
    static HudEditorScreen hudEditor() {
        run("join");
        // Up to five Escape presses close any open screens, so the menu key reaches the game
        // itself.
        for (int i = 0; i < 5 && screen() != null; i++) run("key ESCAPE");
        run("key RIGHT_SHIFT");
        return (HudEditorScreen) screen();
    }

    /** The module menu through the HUD editor's middle banner, then a sidebar row (PRESETS, CLIENT SETTINGS). */
    static ClientScreen menu(String sidebar) {
        hudEditor();
        class_1041 window = game().client.method_22683();
        // Clicking the window's centre hits the editor's middle banner, which opens the module
        // menu.
        run("click " + window.method_4486() / 2.0 + " " + window.method_4502() / 2.0);
        game().frame();
        sleep(100);
        run("tick");
        ClientScreen menu = (ClientScreen) screen();
        // If the menu reopens on a subpage, Back returns to the sidebar before the row is clicked.
        if (shows("< Back")) click("< Back");
        click(sidebar);
        return menu;
    }

    /** The menu's scale: its widgets are laid out in units of it. */
    static double scale() {
        if (!(screen() instanceof ClientScreen screen)) return 1;
        class_1041 window = game().client.method_22683();
        // The stored menu scale setting is mapped to a level, which MenuScale combines with the
        // window and screen sizes.
        int level = GuiScaleLevels.level(Brisarix.clientSettings().menuScaleLevel().getValue().doubleValue());
        return MenuScale.scale(level, window.method_4495(), window.method_4489(), window.method_4506(),
                screen.field_22789, screen.field_22790);
    }

    /** Every shown widget with this label, in the order the screen added them (a dialog's last). */
    static List<class_339> all(String label) {
        return screen().method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().equals(label))
                .map(c -> (class_339) c).toList();
    }

    static boolean shows(String label) {
        return !all(label).isEmpty();
    }

    static void click(String label) {
        List<class_339> found = all(label);
        if (found.isEmpty()) fail("no widget '" + label + "' on " + run("screen"));
        // The last match is clicked, so a dialog's button wins over a page button with the same
        // label.
        click(found.getLast());
    }

    static void click(class_339 widget) {
        double scale = scale();
        // The widget's centre in screen units, multiplied by the scale to get window pixels.
        run("click " + (widget.method_46426() + widget.method_25368() / 2.0) * scale + " "
                + (widget.method_46427() + widget.method_25364() / 2.0) * scale);
        game().frame();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost, and the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
