/*
 * Static helpers that turn a player's actions into launcher commands against one shared TestGame
 * and read back the screen, widgets, drawn text and config files. Every helper goes through
 * game(), which starts the game or returns the one already running, so tests need no setup of
 * their own. Points given in a menu's layout units are multiplied by scale() before being sent as
 * clicks. menu() builds on hudEditor(), which builds on inWorld(), so each helper reaches its
 * screen from any state the previous test left behind.
 */
package com.brisarix.client.screens.menu;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.MenuScale;
import com.brisarix.client.gui.component.ModuleTile;
import com.brisarix.client.gui.scale.GuiScaleLevels;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_339;
import net.minecraft.class_437;

/** What a player does in the menus, as launcher commands; shared by the menu tests. */
final class Player {
    private Player() {
    }

    static Launcher game() {
        return TestGame.start();
    }

    static String run(String command) {
        try {
            // Checked exceptions are wrapped in IllegalStateException with the command as the
            // message, so a failing step names itself.
            return game().command(command);
        } catch (Exception e) {
            throw new IllegalStateException(command, e);
        }
    }

    static Module module(String name) {
        // Calling game() first makes sure the client and Brisarix are started before the module
        // lookup.
        game();
        return Brisarix.modules().getModule(name).orElseThrow();
    }

    static class_437 screen() {
        return game().client.field_1755;
    }

    /** In the world with no screen open: Esc until every screen is closed. */
    static void inWorld() {
        run("join");
        // At most five Escapes are sent, so a screen that reopens itself cannot loop forever.
        for (int i = 0; i < 5 && screen() != null; i++) run("key ESCAPE");
    }

    /** The menu key opens the HUD editor. */
    static HudEditorScreen hudEditor() {
        inWorld();
        run("key RIGHT_SHIFT");
        // The cast fails with ClassCastException if the menu key opened some other screen.
        return (HudEditorScreen) screen();
    }

    /**
     * Presses a banner as a player does: the press dips for 90 ms of drawn frames before the next
     * tick acts on it.
     */
    static void pressBanner(double x, double y) {
        run("click " + x + " " + y);
        // A frame must be drawn for the dip to begin; sleeping 100 ms outlasts the 90 ms dip, so
        // the following tick acts on the press.
        game().frame();
        sleep(100);
        run("tick");
    }

    /** The module menu, through the HUD editor's "BRISARIX'S MODULES" banner. */
    static ClientScreen menu() {
        hudEditor();
        class_1041 window = game().client.method_22683();
        // The modules banner is at the centre of the window.
        pressBanner(window.method_4486() / 2.0, window.method_4502() / 2.0);
        return (ClientScreen) screen();
    }

    /** The menu's scale: its widgets are laid out in units of it. */
    static double scale() {
        class_437 screen = screen();
        // Any screen other than the menu counts as scale 1, so clickAt passes its point through
        // unchanged.
        if (!(screen instanceof ClientScreen)) return 1;
        class_1041 window = game().client.method_22683();
        // The setting is mapped to a level, and MenuScale combines that level with the window's
        // metrics and the screen's width and height.
        int level = GuiScaleLevels.level(Brisarix.clientSettings().menuScaleLevel().getValue().doubleValue());
        return MenuScale.scale(level, window.method_4495(), window.method_4489(), window.method_4506(),
                screen.field_22789, screen.field_22790);
    }

    /** The first shown widget whose label is {@code label}. */
    static class_339 widget(String label) {
        // Only widgets marked as shown are matched, so a hidden widget with the same label is
        // skipped.
        return screen().method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().equals(label))
                .map(c -> (class_339) c).findFirst()
                .orElseThrow(() -> new AssertionError("no widget '" + label + "' on " + run("screen")));
    }

    static boolean shows(String label) {
        return screen().method_25396().stream()
                .anyMatch(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().equals(label));
    }

    /** Clicks a point given in the open screen's own layout units. */
    static void clickAt(double x, double y) {
        // At scale 2, for example, the layout point (40, 78) becomes a click at pixel (80, 156).
        run("click " + x * scale() + " " + y * scale());
    }

    static void click(class_339 widget) {
        // The click lands on the widget's centre.
        clickAt(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
    }

    static void click(String label) {
        click(widget(label));
    }

    /** The modules the grid lists (scrolled into view or not), in grid order. */
    static List<String> tiles() {
        // Children are listed in the order the screen holds them, which is grid order, and tiles
        // out of view are included.
        return screen().method_25396().stream()
                .filter(c -> c instanceof ModuleTile)
                .map(c -> ((ModuleTile) c).method_25369().getString()).toList();
    }

    static ModuleTile tile(String module) {
        // The cast assumes that the first shown widget with this label is the module's tile.
        return (ModuleTile) widget(module);
    }

    /** Every text drawn in one frame. */
    static List<String> drawn() {
        // Each call draws a new frame, so the text reflects the screen as it is now.
        return game().frame().drawnText();
    }

    static Path config(String file) {
        // Config files are resolved under the test game folder's config directory.
        return TestGame.gameDir().resolve("config").resolve(file);
    }

    static JsonObject json(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (java.io.IOException e) {
            // A read failure becomes an AssertionError, so the test fails instead of throwing a
            // checked exception.
            throw new AssertionError("cannot read " + file, e);
        }
    }

    /** The saved module entry in the main config file. */
    static JsonObject savedModule(String name) {
        return json(config("brisarix-client.json")).getAsJsonObject("modules").getAsJsonObject(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
