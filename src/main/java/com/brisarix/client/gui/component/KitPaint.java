package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_9848;

/** Shared paint decisions for the toggle-style widgets: background
 *  slab steps, border ramp and content ramp. The colour helpers are
 *  pure; the drawing helpers emit DrawContext commands. */
final class KitPaint {
    private KitPaint() {} // static toolbox

    /** Slab fill: engaged accent (brighter when hovered),
     *  otherwise the panel surface lifted one step on hover. */
    static int fill(boolean engaged, boolean hovered) {
        if (engaged) {
            // The hovered engaged fill is a 0.3 blend toward ACCENT_BRIGHT, so both engaged states
            // stay in the accent family.
            return hovered ? class_9848.method_61319(0.3F, Theme.ACCENT, Theme.ACCENT_BRIGHT) : Theme.ACCENT;
        }
        return hovered ? Theme.PANEL_RAISED : Theme.PANEL;
    }

    /** Outline ramp: idle border, hover outline, engaged accent. */
    static int border(boolean engaged, boolean hovered) {
        return engaged ? Theme.ACCENT_BRIGHT
                : hovered ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 0x90) : Theme.BORDER;
    }

    /** Content ramp (icon + name): muted off, secondary idle, primary lit. */
    static int content(boolean engaged, boolean hovered, boolean active) {
        // Inactive overrides both engaged and hovered.
        if (!active) return Theme.TEXT_MUTED;
        return engaged || hovered ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
    }

    /** Outlined slab: the surface drawn under a hairline. */
    static void plate(class_332 g, int x, int y, int w, int h, boolean engaged, boolean hovered) {
        g.method_25294(x, y, x + w, y + h, fill(engaged, hovered));
        g.method_73198(x, y, w, h, border(engaged, hovered));
    }

    /** The keyboard-focus ring, drawn only during keyboard navigation. */
    static void focusRing(class_332 g, class_339 widget, int x, int y, int w, int h) {
        // Focus alone is not enough; the second check must also pass. The ring sits one pixel
        // outside the widget on every side, so neighbours need that margin.
        if (widget.method_25370() && class_310.method_1551().method_48186().method_48183()) {
            g.method_73198(x - 1, y - 1, w + 2, h + 2, Theme.TEXT_PRIMARY);
        }
    }
}
