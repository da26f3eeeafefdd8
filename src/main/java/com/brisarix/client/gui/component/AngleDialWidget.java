/*
 * Turns pointer presses and drags on a round dial into a degree angle stored in an AngleSetting,
 * and paints the dial as a disc with a needle and a rounded degree label. A press inside the
 * widget starts a drag, jumps the setting to the pressed angle without sound and seeds the tick
 * tracker with it. Each later drag recomputes the angle, plays one tick per degree step crossed
 * and runs the change callback when the stored value moved. Rendering reads the setting every
 * frame.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.audio.GlintDialTickSound;
import com.brisarix.client.core.settings.AngleSetting;
import com.brisarix.client.gui.Theme;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public final class AngleDialWidget extends class_339 {
    private final class_327 textRenderer;
    private final AngleSetting setting;
    /**
     * Runs after any update, from a press or a drag, that moved the stored value.
     */
    private final Runnable changed;
    /**
     * Set only by a press inside the widget; while false, drag events are not consumed.
     */
    private boolean dragging;

    /** Counts the degree steps the dial crosses while dragging; one {@link GlintDialTickSound} per step. */
    private final DegreeTickTracker ticks = new DegreeTickTracker();

    public AngleDialWidget(class_327 textRenderer, int x, int y, int size, AngleSetting setting, Runnable changed) {
        super(x, y, size, size, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.setting = setting;
        this.changed = changed;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        if (!method_25405(click.comp_4798(), click.comp_4799())) return false;
        dragging = true;
        // Reset the tracker and jump to the pressed angle without ticking.
        ticks.reset();
        update(click.comp_4798(), click.comp_4799(), false);
        // The landing angle becomes the reference, so the first motion only ticks on a real crossing.
        ticks.update(setting.getValue());
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (!dragging) return false;
        update(click.comp_4798(), click.comp_4799(), true);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Ends the drag for any release, even one outside the widget, and always reports it
        // handled.
        dragging = false;
        return true;
    }

    private void update(double mouseX, double mouseY, boolean soundTicks) {
        // atan2 around the widget's centre gives -180..180 with 0 pointing right; screen y grows
        // downward, so a pointer straight below the centre gives 90 and one to the left gives 180.
        double angle = Math.toDegrees(Math.atan2(mouseY - (method_46427() + method_25364() / 2.0), mouseX - (method_46426() + method_25368() / 2.0)));
        double before = setting.getValue();
        setting.setValue(angle);
        // One ping per degree step the pointer crossed since the last update.
        int crossings = soundTicks ? ticks.update(setting.getValue()) : 0;
        for (int i = 0; i < crossings; i++) {
            class_310.method_1551().method_1483().method_4873(new GlintDialTickSound());
        }
        // Only report a change when the stored value actually moved.
        if (Double.compare(before, setting.getValue()) != 0) changed.run();
    }

    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int cx = method_46426() + method_25368() / 2;
        int cy = method_46427() + method_25364() / 2;
        // A 10-pixel-wide widget gives 10/2-3=2, which is raised to the 8-pixel floor.
        int radius = Math.max(8, method_25368() / 2 - 3);
        for (int y = -radius; y <= radius; y++) {
            // With radius 8 and y=4 this is sqrt(48)=6, so the row covers cx-6 to cx+6 inclusive.
            int half = (int) Math.sqrt(radius * radius - y * y);
            context.method_25294(cx - half, cy + y, cx + half + 1, cy + y + 1, Theme.PANEL);
        }
        double rad = Math.toRadians(setting.getValue());
        int ex = cx + (int) Math.round(Math.cos(rad) * (radius - 5));
        int ey = cy + (int) Math.round(Math.sin(rad) * (radius - 5));
        drawLine(context, cx, cy, ex, ey, Theme.ACCENT_BRIGHT);
        String label = Math.round(setting.getValue()) + "°";
        context.method_27534(textRenderer, class_2561.method_43470(label), cx, cy - textRenderer.field_1790 / 2, Theme.TEXT_PRIMARY);
    }

    private static void drawLine(class_332 context, int x0, int y0, int x1, int y1, int color) {
        // Integer Bresenham: one pixel per step.
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        // dy is negative, so err is the running offset from the ideal line that decides whether x,
        // y or both step.
        int err = dx + dy;
        while (true) {
            context.method_25294(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
