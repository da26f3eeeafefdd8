package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPageContext;

import net.minecraft.class_1799;
import net.minecraft.class_332;

/**
 * A small animation for a tweak page, drawn into the pinned preview strip with the page's
 * live settings, so changing a setting visibly changes the motion.
 */
interface TweakDemo {
    /** Length of one preview phase in millis. */
    long phaseMillis();

    /** Add the demo's setting rows; returns the next row y. */
    int layout(SettingsPageContext ctx, Rect area, int rowY);

    /** Animate the given phase time into the content rect. */
    void draw(class_332 context, Rect content, boolean tweak, long phaseTime);

    /** The shared stage for every demo: a gradient with a small crosshair in the centre. */
    static void backdrop(class_332 context, Rect content) {
        final int x = content.x();
        final int y = content.y();
        // Vertical gradient from PANEL_RAISED at the top to BACKGROUND at the bottom.
        context.method_25296(x, y, x + content.width(), y + content.height(),
                Theme.PANEL_RAISED, Theme.BACKGROUND);
        final int cx = x + content.width() / 2;
        final int cy = y + content.height() / 2;
        // A 9px horizontal bar and a 9px vertical bar, each 1px thick, crossing at cx,cy.
        context.method_25294(cx - 4, cy, cx + 5, cy + 1, Theme.TEXT_MUTED);
        context.method_25294(cx, cy - 4, cx + 1, cy + 5, Theme.TEXT_MUTED);
    }

    /** A 16px item scaled about its centre; pushMatrix confines the transform to one draw. */
    static void item(class_332 context, class_1799 stack, float x, float y, float size) {
        context.method_51448().pushMatrix();
        // Drawing at -8,-8 after this puts the 16px item's centre on x,y. The scale makes it size
        // pixels across.
        context.method_51448().translate(x, y);
        context.method_51448().scale(size / 16.0F, size / 16.0F);
        context.method_51427(stack, -8, -8);
        context.method_51448().popMatrix();
    }
}
