/*
 * Edits the menu music volume stored in client settings, holding it as a value from 0 to 1. Clicks
 * and drags go through followMouse, which writes each change to the setting at once. The settings
 * file is saved only when a drag is released or a key press moves the value. Drawing reads the
 * same value for the fill, the knob and the percentage label.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.gui.Theme;

/**
 * The title menu's music volume control: a compact themed slider with a note glyph, the rail and
 * the percentage, and a tooltip on hover.
 */
final class MenuMusicSlider extends net.minecraft.class_357 {

    static final int WIDTH = 112;
    static final int HEIGHT = 16;
    private static final int TRACK_LEFT = 16;
    private static final int TRACK_RIGHT = 80;

    private final net.minecraft.class_327 text;
    private final int accent;

    MenuMusicSlider(final net.minecraft.class_327 text, final int x, final int y, final int accent) {
        // The slider starts at the stored volume. The super call gets an empty text, so the label
        // is filled in by the method_25346 call below.
        super(x, y, WIDTH, HEIGHT, net.minecraft.class_2561.method_43473(),
                option().getValue());
        this.text = text;
        this.accent = accent;
        method_25346();
    }

    private static com.brisarix.client.core.settings.DoubleSetting option() {
        return com.brisarix.client.core.Brisarix.clientSettings().menuMusicVolume();
    }

    @Override
    protected void method_25346() {
        method_25355(net.minecraft.class_2561.method_43470(
                "Menu Music: " + java.lang.Math.round(field_22753 * 100.0) + "%"));
    }

    @Override
    protected void method_25344() {
        option().setValue(field_22753);
    }

    // Clicks and drags map the mouse onto the drawn rail rather than the whole widget width.
    @Override
    public void method_25348(final net.minecraft.class_11909 click, final boolean doubled) {
        followMouse(click.comp_4798());
    }

    @Override
    protected void method_25349(final net.minecraft.class_11909 click, final double offsetX, final double offsetY) {
        followMouse(click.comp_4798());
    }

    private void followMouse(final double mouseX) {
        // The usable rail is 61 pixels (80 - 16 - 3), which leaves room for the 3-pixel knob. A
        // mouse at x + 16 gives 0, at x + 77 gives 1, and at x + 46.5 gives 0.5; anything outside
        // is clamped.
        final double next = java.lang.Math.max(0.0, java.lang.Math.min(1.0,
                (mouseX - (method_46426() + TRACK_LEFT)) / (double) (TRACK_RIGHT - TRACK_LEFT - 3)));
        // The setting is only written when the value actually moves, but the label is refreshed
        // either way.
        if (next != field_22753) {
            field_22753 = next;
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25357(final net.minecraft.class_11909 click) {
        super.method_25357(click);
        // Saving on release rather than on every drag step keeps disk writes to one per drag.
        com.brisarix.client.core.Brisarix.config().saveClientSettings(com.brisarix.client.core.Brisarix.clientSettings());
    }

    @Override
    public boolean method_25404(final net.minecraft.class_11908 input) {
        final boolean moved = super.method_25404(input);
        // Saves only when the key press was handled, so unrelated keys write nothing.
        if (moved) {
            com.brisarix.client.core.Brisarix.config().saveClientSettings(com.brisarix.client.core.Brisarix.clientSettings());
        }
        return moved;
    }

    @Override
    public void method_48579(final net.minecraft.class_332 context, final int mouseX, final int mouseY, final float delta) {
        final int alpha = java.lang.Math.round(field_22765 * 255.0f);
        // Below 4 out of 255 the slider is too faint to see, so nothing is drawn.
        if (alpha < 4) {
            return;
        }
        final boolean lit = method_25367();
        final int x = method_46426();
        final int y = method_46427();
        context.method_25294(x, y, x + WIDTH, y + HEIGHT,
                Theme.withAlpha(lit ? Theme.PANEL_RAISED : Theme.PANEL, java.lang.Math.round(field_22765 * 230.0f)));
        context.method_73198(x, y, WIDTH, HEIGHT,
                Theme.withAlpha(lit ? Theme.ACCENT_BRIGHT : accent, java.lang.Math.round(field_22765 * (lit ? 255 : 200))));
        final int textY = y + (HEIGHT - text.field_2000) / 2 + 1;
        context.method_25303(text, "\u266A", x + 5, textY, Theme.withAlpha(lit ? -1 : accent, alpha));

        // The rail between the note and the percentage; the handle snaps to the value.
        final int mid = y + HEIGHT / 2;
        // This is the knob's offset from the rail start. At 0.5, round(30.5) = 31 gives 47; at 1
        // it gives 77, so the 3-pixel knob ends exactly at TRACK_RIGHT.
        final int knob = TRACK_LEFT + (int) java.lang.Math.round(field_22753 * (TRACK_RIGHT - TRACK_LEFT - 3));
        context.method_25294(x + TRACK_LEFT, mid - 1, x + TRACK_RIGHT, mid + 1,
                Theme.withAlpha(-1, alpha / 4));
        context.method_25294(x + TRACK_LEFT, mid - 1, x + knob + 1, mid + 1, Theme.withAlpha(accent, alpha));
        context.method_25294(x + knob, mid - 4, x + knob + 3, mid + 4, Theme.withAlpha(-1, alpha));

        final String label = java.lang.Math.round(field_22753 * 100.0) + "%";
        // The label is right-aligned 5 pixels from the widget edge by measuring its width.
        context.method_25303(text, label, x + WIDTH - 5 - text.method_1727(label), textY,
                Theme.withAlpha(lit ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, alpha));

        if (method_49606()) {
            com.brisarix.client.gui.component.GuiTooltips.draw(context, text, "Menu Music volume", mouseX, mouseY);
        }
    }
}
