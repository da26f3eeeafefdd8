/*
 * Queues themed toasts onto the game's toast list and draws them. show builds each ThemedToast
 * inside client.execute, so callers on any thread are handed to the client thread. The constructor
 * wraps and trims the title and body once. The update call starts the toast's clock and sets its
 * visibility, and the height and draw calls lay everything out from the same line counts.
 */
package com.brisarix.client.notify;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.component.GuiIcons;
import com.brisarix.client.gui.settings.SettingsUi;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;
import net.minecraft.class_5481;

/** Themed in-game toasts. Toast objects are game-thread UI state. */
public final class ClientToasts {
    /**
     * The text starts at 26, clear of the 12-pixel icon drawn at x 8. It wraps at 128, leaving a
     * 6-pixel margin inside the 160-wide panel.
     */
    private static final int WIDTH = 160; private static final int TEXT_X = 26; private static final int TEXT_WIDTH = 128;
    private static final int LINE = 10; private static final int MAX_LINES = 3; private static final int MAX_TITLE_LINES = 2;
    private static final int WARNING_AMBER = 0xFFFFD23D;
    public enum Kind { INFO, UPDATE, WARNING }

    private ClientToasts() { }

    public static void show(Kind kind, class_2561 title, class_2561 body) {
        class_310 client = class_310.method_1551();
        // Wrapping and adding both run inside execute, so the font and toast list are only touched
        // on the client thread.
        client.execute(() -> client.method_1566().method_1999(new ThemedToast(kind, title, body, client.field_1772)));
    }

    private static final class ThemedToast implements class_368 {
        private final Kind kind; private final List<class_5481> title; private final List<class_5481> lines; private final long displayMillis;
        /**
         * -1 means not yet shown. The first update stamps the time, so the countdown starts when
         * the toast appears, not when it is built.
         */
        private long startTime = -1L;
        private class_368.class_369 visibility = class_368.class_369.field_2210;

        ThemedToast(Kind kind, class_2561 title, class_2561 body, class_327 font) {
            this.kind = kind; List<class_5481> heading = font.method_1728(title, TEXT_WIDTH);
            // subList trims the wrapped text, so a title that wraps to four lines keeps only two.
            this.title = heading.subList(0, Math.min(MAX_TITLE_LINES, heading.size()));
            List<class_5481> wrapped = body == null ? List.of() : font.method_1728(body, TEXT_WIDTH);
            this.lines = wrapped.subList(0, Math.min(MAX_LINES, wrapped.size()));
            // Update toasts stay longer than the others.
            this.displayMillis = kind == Kind.UPDATE ? 8000L : 5000L;
        }

        /**
         * With a one-line title the body starts at 8 + 10 = 18.
         */
        private int bodyTop() { return 8 + title.size() * LINE; }
        @Override public class_368.class_369 method_61988() { return this.visibility; }

        @Override public void method_61989(class_374 manager, long time) {
            if (this.startTime < 0L) this.startTime = time;
            // The duration is scaled by the manager's factor; an update toast at factor 1 hides
            // once 8000 ms have passed.
            this.visibility = (time - this.startTime) < this.displayMillis * manager.method_48221()
                    ? class_368.class_369.field_2210 : class_368.class_369.field_2209;
        }

        /**
         * For one title line and two body lines this is 18 + 20 + 4 = 42. The 32 floor keeps room
         * for the icon.
         */
        @Override public int method_29050() { return Math.max(32, bodyTop() + this.lines.size() * LINE + 4); }

        @Override public void method_1986(class_332 graphics, class_327 font, long time) {
            int height = method_29050();
            int accent = switch (this.kind) {
                case INFO -> Theme.ACCENT;
                case UPDATE -> Theme.ACCENT_BRIGHT;
                case WARNING -> WARNING_AMBER;
            };
            graphics.method_25294(0, 0, WIDTH, height, Theme.PANEL); SettingsUi.drawBorder(graphics, 0, 0, WIDTH, height, Theme.BORDER); graphics.method_25294(0, 0, 2, height, accent);
            // WARNING passes a null icon, so only the "!" label is offered to drawOrLabel.
            class_2960 icon = switch (this.kind) { case INFO -> GuiIcons.ui("notify_news"); case UPDATE -> GuiIcons.ui("notify_update"); case WARNING -> null; };
            GuiIcons.drawOrLabel(graphics, font, icon, "!", 8, 8, 12, 12, accent);
            for (int index = 0; index < this.title.size(); index++) graphics.method_51430(font, this.title.get(index), TEXT_X, 7 + index * LINE, Theme.TEXT_PRIMARY, true);
            for (int index = 0; index < this.lines.size(); index++) graphics.method_51430(font, this.lines.get(index), TEXT_X, bodyTop() + index * LINE, Theme.TEXT_SECONDARY, false);
        }
    }
}
