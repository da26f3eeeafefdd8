/*
 * Draws a clickable row with a color swatch, the color's eight-digit hex text and a right-aligned
 * hint, and runs a Runnable on every click. The color is read from the IntSupplier on each render,
 * so the row shows changes made elsewhere without being told. It keeps no copy of the value.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.IntSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Row showing a color swatch and its hex value; clicking the row runs the given action.
 */
public class ColorSwatchRow extends class_339 {

    /**
     * Edge length of the square swatch in pixels; in a 20-pixel row it sits 3 pixels below the
     * top.
     */
    private static final int SWATCH_SIZE = 14;

    private final class_327 textRenderer;
    /**
     * Read once per frame and treated as packed ARGB, with alpha in the top byte.
     */
    private final IntSupplier getter;
    private final Runnable onClick;

    public ColorSwatchRow(class_327 textRenderer, int x, int y, int width, int height,
                          IntSupplier getter, Runnable onClick) {
        super(x, y, width, height, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.getter = getter;
        this.onClick = onClick;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        // The click position and double-click flag are ignored, so any click on the row runs the
        // action.
        onClick.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();

        // row background
        context.method_25294(x, y, x + w, y + h,
                method_49606() ? Theme.PANEL_RAISED : Theme.PANEL);

        // border
        int borderColor = method_49606() ? Theme.ACCENT_BRIGHT : Theme.BORDER;
        // Four one-pixel strips along the top, bottom, left and right edges form the border, all
        // in the hover-dependent color.
        context.method_25294(x, y, x + w, y + 1, borderColor);
        context.method_25294(x, y + h - 1, x + w, y + h, borderColor);
        context.method_25294(x, y, x + 1, y + h, borderColor);
        context.method_25294(x + w - 1, y, x + w, y + h, borderColor);

        // swatch
        int swatchX = x + 4;
        // Centers the swatch vertically; for example, h = 20 gives (20 - 14) / 2 = 3.
        int swatchY = y + (h - SWATCH_SIZE) / 2;
        int color = getter.getAsInt();
        // The unsigned shift turns 0xFF112233 into 255 rather than a negative number, so the
        // opacity test below works.
        int alpha = color >>> 24;
        int rgb = color & 0x00FFFFFF;

        // opaque color first; translucent colors get a gray corner under the real color so alpha is visible
        context.method_25294(swatchX, swatchY, swatchX + SWATCH_SIZE, swatchY + SWATCH_SIZE,
                0xFF000000 | rgb);
        // Opaque colors stop after the first fill. For 0x80FF0000, a gray 7x7 top-left quarter is
        // painted and the half-transparent color is laid over the whole swatch, so that corner
        // looks different from the opaque red under the rest.
        if (alpha != 0xFF) {
            int checkSize = SWATCH_SIZE / 2;
            context.method_25294(swatchX, swatchY, swatchX + checkSize, swatchY + checkSize, 0xFF808080);
            context.method_25294(swatchX, swatchY, swatchX + SWATCH_SIZE, swatchY + SWATCH_SIZE, color);
        }

        // hex value text
        String hex = String.format("#%08X", color);
        // %08X always prints all eight digits, alpha included, so 0x0000FF00 reads #0000FF00. The
        // text starts 5 pixels right of the swatch.
        int textX = swatchX + SWATCH_SIZE + 5;
        context.method_27535(textRenderer, class_2561.method_43470(hex), textX,
                y + (h - textRenderer.field_2000) / 2, Theme.TEXT_PRIMARY);

        // "click to edit" hint on the right
        String hint = "click to edit";
        // The hint is measured every frame and placed so it ends 4 pixels inside the row's right
        // edge.
        int hintWidth = textRenderer.method_1727(hint);
        context.method_27535(textRenderer, class_2561.method_43470(hint),
                x + w - hintWidth - 4, y + (h - textRenderer.field_2000) / 2, Theme.TEXT_MUTED);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
