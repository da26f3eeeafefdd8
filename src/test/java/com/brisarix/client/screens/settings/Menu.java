/*
 * Works the module menu of a launched test game through text commands, as a player would. It opens
 * the HUD editor with the menu key, clicks its banner, moves between pages by search or sidebar,
 * and finds controls among the open screen's widgets. Layout coordinates are turned into screen
 * coordinates for clicks, drags and wheel notches. The panel and its private state are reached by
 * reflection from the ClientScreen in field_1755, so most helpers need the menu to be showing.
 * Saved state is read back from the JSON config files in the game directory.
 */
package com.brisarix.client.screens.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brisarix.client.TestGame;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.ClientScreen;
import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.IconTabStrip;
import com.brisarix.client.gui.component.ModuleTile;
import com.brisarix.client.gui.settings.LabelRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.Scrollbar;
import com.brisarix.client.gui.settings.SettingsPanel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The module menu as a player works it: opened from the HUD editor's banner, pages opened from
 * their tiles, controls found on the open page and clicked where the layout put them.
 */
final class Menu {
    /**
     * Started when Menu's class is initialised, so every test in the JVM that uses Menu drives
     * this same game and shares its world, keys and config.
     */
    static final Launcher game = TestGame.start();

    private Menu() {
    }

    /**
     * In a world: the menu key opens the HUD editor, whose "modules" banner in the middle opens
     * the menu on a tick once its press has played for 90 ms of frames.
     */
    private static ClientScreen open() throws Exception {
        // Joins a world only once; later calls reuse it.
        if (game.client.field_1687 == null) game.command("join");
        // Clears any open screen first, so the right shift press opens the HUD editor rather than
        // going to a menu that is already open.
        game.client.method_1507(null);
        game.command("key RIGHT_SHIFT");
        class_437 editor = game.client.field_1755;
        assertInstanceOf(HudEditorScreen.class, editor);
        // The banner sits in the middle, so the click goes to half of the editor's field_22789 and
        // field_22790; Locale.ROOT keeps a dot as the decimal separator the command expects.
        game.command(String.format(Locale.ROOT, "click %.1f %.1f", editor.field_22789 / 2.0, editor.field_22790 / 2.0));
        game.frame();
        // The 100 ms sleep outlasts the 90 ms press animation the banner plays, so the tick that
        // follows is the one that opens the menu.
        Thread.sleep(100);
        game.tick(1);
        ClientScreen menu = assertInstanceOf(ClientScreen.class, game.client.field_1755);
        // One more frame lays out the menu's widgets before callers search them.
        frame();
        return menu;
    }

    /** Opens the menu, searches for the module and clicks its tile. */
    static Module openPage(String moduleName) throws Exception {
        open();
        // A page remembered from the last minute opens again: go back to the grid first.
        class_339 back = find(w -> label(w).equals("< Back"));
        if (back != null) click(back);
        // The first widget is taken to be the search box; clicking 2 units inside its right edge
        // puts the cursor at the end, so each Backspace removes the last character.
        class_342 search = (class_342) widgets().getFirst();
        click(search, search.method_25368() - 2, search.method_25364() / 2);
        while (!search.method_1882().isEmpty()) game.command("key BACKSPACE");
        game.type(moduleName);
        // The tick applies the search filter, and the frame lays out the matching tiles before
        // they are searched by exact label.
        game.tick(1);
        frame();
        ModuleTile tile = (ModuleTile) find(w -> w instanceof ModuleTile && label(w).equals(moduleName));
        assertNotNull(tile, moduleName + " has no tile");
        click(tile);
        return module(moduleName);
    }

    /** The sidebar row (CLIENT SETTINGS, PRESETS, a category). */
    static void sidebar(String label) throws Exception {
        open();
        class_339 back = find(w -> label(w).equals("< Back"));
        if (back != null) click(back);
        click(button(label));
    }

    static Module module(String name) {
        // orElseThrow makes an unknown module name fail the test at once.
        return Brisarix.modules().getModule(name).orElseThrow();
    }

    static <T extends Setting<?>> T setting(Module module, String name) {
        for (Setting<?> setting : module.getSettings()) {
            if (setting.getName().equals(name)) {
                // The cast is unchecked: a wrong T only fails later, at the caller's use, with a
                // ClassCastException.
                @SuppressWarnings("unchecked") T typed = (T) setting;
                return typed;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no setting " + name);
    }

    static void frame() {
        game.frame();
    }

    static List<String> drawn() {
        // Each call draws a new frame and returns only the text drawn in that frame.
        return game.frame().drawnText();
    }

    static List<class_339> widgets() {
        List<class_339> widgets = new ArrayList<>();
        for (Object child : game.client.field_1755.method_25396()) {
            if (child instanceof class_339 widget) widgets.add(widget);
        }
        return widgets;
    }

    static String label(class_339 widget) {
        // A null message becomes "", so label comparisons never throw on widgets without text.
        return widget.method_25369() == null ? "" : widget.method_25369().getString();
    }

    static class_339 find(Predicate<class_339> which) {
        // Widgets without field_22764 are skipped; among the rest the first match in child order
        // wins, and null means none.
        return widgets().stream().filter(which).filter(w -> w.field_22764).findFirst().orElse(null);
    }

    static class_339 button(String text) {
        class_339 button = find(w -> label(w).equals(text));
        // The failure message lists every label on screen, to show what was there instead.
        assertNotNull(button, "no button " + text + " in " + widgets().stream().map(Menu::label).toList());
        return button;
    }

    static <T extends class_339> List<T> all(Class<T> type) {
        return widgets().stream().filter(type::isInstance).filter(w -> w.field_22764).map(type::cast).toList();
    }

    static SettingsPanel panel() {
        try {
            // Reads the private settings field from whatever screen is open, so a ClientScreen
            // must be showing.
            Field field = ClientScreen.class.getDeclaredField("settings");
            field.setAccessible(true);
            return (SettingsPanel) field.get(game.client.field_1755);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The labels the open page drew its rows with. */
    static List<LabelRow> labels() {
        try {
            Field field = SettingsPanel.class.getDeclaredField("labels");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") List<LabelRow> labels = (List<LabelRow>) field.get(panel());
            // An unmodifiable copy, so a later layout pass cannot change the list the caller
            // holds.
            return List.copyOf(labels);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The control of the row labelled {@code name}: the widget of that type on the label's line or
     * just under it. The page is scrolled with the wheel until the control is in view.
     */
    static <T extends class_339> T row(Class<T> type, String name) throws Exception {
        // Gives up after 60 scroll steps rather than looping forever on a row that never comes
        // into view.
        for (int attempt = 0; attempt < 60; attempt++) {
            frame();
            List<LabelRow> named = labels().stream().filter(l -> l.name().equals(name)).toList();
            assertFalse(named.isEmpty(), "no row " + name + " in " + labels().stream().map(LabelRow::name).toList());
            T control = null;
            LabelRow label = named.getFirst();
            for (LabelRow candidate : named) {
                // Takes the nearest widget of the type whose top lies from 4 above to 20 below the
                // label; for a label at y 100, tops 96 to 120 qualify. When several labels share
                // the name, the first one with such a control is used.
                control = widgets().stream().filter(type::isInstance).map(type::cast)
                        .filter(w -> w.method_46427() >= candidate.y() - 4 && w.method_46427() <= candidate.y() + 20)
                        .min(Comparator.comparingInt(w -> Math.abs(w.method_46427() - candidate.y())))
                        .orElse(null);
                label = candidate;
                if (control != null) break;
            }
            Rect view = panel().viewport();
            // With no control found yet, the label's own 10-unit line decides which way to scroll.
            int y = control == null ? label.y() : control.method_46427();
            int bottom = control == null ? label.y() + 10 : y + control.method_25364();
            // Returned only when the control's whole height lies within the viewport and
            // field_22763 is set.
            if (control != null && y >= view.y() && bottom <= view.y() + view.height() && control.field_22763) {
                return control;
            }
            // Content above the viewport scrolls up (1); anything else scrolls down (-1).
            scroll(y < view.y() ? 1 : -1);
        }
        throw new AssertionError(name + " never scrolled into view");
    }

    /** One wheel notch over the page, left of its rows. */
    static void wheel(double amount) throws Exception {
        Rect area = panel().area();
        Rect view = panel().viewport();
        // x is area.x() + 3, so the pointer stays left of the rows and sits at the viewport's
        // vertical middle.
        at("scroll", area.x() + 3, view.y() + view.height() / 2, amount);
    }

    /**
     * Scrolls the page a step up (1) or down (-1): with the wheel, or where the page keeps the
     * wheel for itself, by clicking the scrollbar's track beside its thumb.
     */
    private static void scroll(int direction) throws Exception {
        double before = panel().settingsScroll();
        wheel(direction);
        frame();
        // An unchanged scroll means the page kept the wheel for itself, so the scrollbar is
        // clicked instead.
        if (panel().settingsScroll() != before) return;
        Rect view = panel().viewport();
        // Content height is the viewport height plus the maximum scroll; a null geometry means
        // there is no bar, and this step does nothing.
        Scrollbar.Geometry bar = Scrollbar.geometry(view, view.height() + panel().maxSettingsScroll(), before);
        if (bar == null) return;
        Rect track = bar.track();
        Rect thumb = bar.thumb();
        // Down clicks 4 below the thumb's bottom, capped at the track's last row; up clicks 4
        // above its top, no higher than the track top. With a track at 40, height 100, and a thumb
        // at 60, height 20, down clicks 84 and up clicks 56.
        int y = direction < 0 ? Math.min(track.y() + track.height() - 1, thumb.y() + thumb.height() + 4)
                : Math.max(track.y(), thumb.y() - 4);
        clickAt(track.x() + track.width() / 2, y);
    }

    /** Wheel notches at a point of the layout. */
    static void wheelAt(int x, int y, double amount) throws Exception {
        at("scroll", x, y, amount);
        frame();
    }

    /** Scrolls the page until the widget matching {@code which} is wholly in view. */
    static class_339 reveal(Predicate<class_339> which) throws Exception {
        for (int attempt = 0; attempt < 60; attempt++) {
            frame();
            class_339 widget = widgets().stream().filter(which).findFirst().orElse(null);
            Rect view = panel().viewport();
            // A match is returned once it has both field_22764 and field_22763 set; while no match
            // exists yet, the page scrolls down.
            if (widget != null && widget.field_22764 && widget.field_22763) return widget;
            scroll(widget != null && widget.method_46427() < view.y() ? 1 : -1);
        }
        throw new AssertionError("never scrolled into view");
    }

    static void click(class_339 widget) throws Exception {
        click(widget, widget.method_25368() / 2, widget.method_25364() / 2);
    }

    static void click(class_339 widget, int dx, int dy) throws Exception {
        clickAt(widget.method_46426() + dx, widget.method_46427() + dy);
    }

    /** A click at a point of the menu's layout (its logical units). */
    static void clickAt(int x, int y) throws Exception {
        // NaN marks "no amount", so at() sends a plain click.
        at("click", x, y, Double.NaN);
        frame();
    }

    private static void drag(int x1, int y1, int x2, int y2) throws Exception {
        // Four decimals keep fractional screen positions when menuScale is not a whole number.
        game.command(String.format(Locale.ROOT, "drag %.4f %.4f %.4f %.4f", screen(x1), screen(y1), screen(x2), screen(y2)));
        frame();
    }

    private static void at(String command, int x, int y, double amount) throws Exception {
        String line = String.format(Locale.ROOT, "%s %.4f %.4f", command, screen(x), screen(y));
        game.command(Double.isNaN(amount) ? line : line + " " + amount);
    }

    /** The middle of a layout unit, in screen units. */
    private static double screen(int logical) {
        // Scales the centre of the logical unit; for example, unit 10 at menuScale 2 gives 21.0.
        return (logical + 0.5) * panel().menuScale();
    }

    /** Drag a slider's handle to the value's place, as a player does. */
    static void slideTo(class_339 slider, double fraction) throws Exception {
        int y = slider.method_46427() + slider.method_25364() / 2;
        // The handle's travel runs from 4 inside the left edge to 4 inside the right. For x 100,
        // width 108 and fraction 0.5, the drag ends at 154; it always starts from the slider's
        // centre.
        int x = slider.method_46426() + 4 + (int) Math.round(fraction * (slider.method_25368() - 8));
        drag(slider.method_46426() + slider.method_25368() / 2, y, x, y);
    }

    /** The page the menu shows. */
    static Object page() {
        return get(panel(), "page");
    }

    /** A field of the code's own, read as its layout left it. */
    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            // Walks up the superclass chain until the field is found; past the top it rethrows
            // NoSuchFieldException, which becomes an AssertionError.
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the chip whose label reads {@code text}. */
    static void chip(ChipRow row, String text) throws Exception {
        // Four parallel arrays describe the row's chips by index; the click lands in the centre of
        // the first chip whose label matches exactly, relative to the row.
        String[] labels = (String[]) get(row, "shownLabels");
        int[] x = (int[]) get(row, "chipX");
        int[] y = (int[]) get(row, "chipY");
        int[] width = (int[]) get(row, "chipWidth");
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(text)) {
                click(row, x[i] + width[i] / 2, y[i] + ChipRow.CHIP_HEIGHT / 2);
                return;
            }
        }
        throw new AssertionError("no chip " + text + " in " + List.of(labels));
    }

    /** Clicks the {@code index}-th tab of the page's tab strip. */
    static void tab(int index) throws Exception {
        IconTabStrip strip = all(IconTabStrip.class).getFirst();
        // Tab i starts at i * (SIZE + GAP) across the strip; the click hits its centre.
        click(strip, index * (IconTabStrip.SIZE + IconTabStrip.GAP) + IconTabStrip.SIZE / 2, IconTabStrip.SIZE / 2);
    }

    static Path configDir() {
        return TestGame.gameDir().resolve("config");
    }

    static JsonObject config() throws Exception {
        // Read from disk on every call, so it reflects only what has been saved.
        return JsonParser.parseString(Files.readString(configDir().resolve("brisarix-client.json"))).getAsJsonObject();
    }

    static JsonObject savedModule(String module) throws Exception {
        return config().getAsJsonObject("modules").getAsJsonObject(module);
    }

    static JsonElement saved(String module, String setting) throws Exception {
        return savedModule(module).getAsJsonObject("settings").get(setting);
    }

    static JsonObject clientConfig() throws Exception {
        // The client settings live in a file separate from the module config.
        return JsonParser.parseString(Files.readString(configDir().resolve("brisarix-client-settings.json"))).getAsJsonObject();
    }
}
