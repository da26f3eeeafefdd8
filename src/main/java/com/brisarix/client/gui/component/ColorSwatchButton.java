/*
 * Draws a square swatch whose color is taken from the supplier on every render, and hands any
 * click straight to the supplied action. The swatch keeps no color of its own, so the caller's
 * supplier decides what it shows.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.IntSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A bare square color swatch; clicking it runs the given action, usually opening or closing a
 * picker. The color is re-read every frame.
 */
public class ColorSwatchButton extends class_339 {

    private final IntSupplier argb;
    private final Runnable onClick;

    public ColorSwatchButton(int x, int y, int size, IntSupplier argb, Runnable onClick) {
        // size is passed as both width and height, so the swatch is always square.
        super(x, y, size, size, class_2561.method_43473());
        this.argb = argb;
        this.onClick = onClick;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        // Any click runs the action; the click position and the double-click flag are ignored.
        onClick.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int size = method_25368();
        int color = argb.getAsInt();

        // opaque color first; translucent colors get a gray corner under the real color so alpha is visible
        context.method_25294(x, y, x + size, y + size, 0xFF000000 | color);
        // The unsigned shift reads the alpha byte as 0-255 without sign extension.
        if ((color >>> 24) != 0xFF) {
            // The gray quarter goes over the opaque fill, then the translucent color is laid over
            // the whole square, so the corner shows a visibly different blend.
            context.method_25294(x, y, x + size / 2, y + size / 2, 0xFF808080);
            context.method_25294(x, y, x + size, y + size, color);
        }
        // The bright border is used only when both method_49606() and field_22763 hold; otherwise
        // the plain border color is used.
        context.method_73198(x, y, size, size,
                method_49606() && field_22763 ? Theme.ACCENT_BRIGHT : Theme.BORDER);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
