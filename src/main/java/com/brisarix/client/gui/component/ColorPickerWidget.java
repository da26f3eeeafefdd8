package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.awt.Color;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A reusable ARGB color picker: a draggable saturation/value plane, a hue bar, an opacity
 * bar, and a swatch with a hex readout.
 *
 * <p>Values exchanged are packed ARGB {@code 0xAARRGGBB}. The picker owns no storage; it pulls
 * the current value via {@code getter} when it renders and pushes a new value through
 * {@code setter} the instant the user drags.
 */
public class ColorPickerWidget extends class_339 {
    /** Height of the saturation/value plane. */
    private static final int SV_HEIGHT = 54;
    /** Height of the thin hue and opacity strips. */
    private static final int BAR_HEIGHT = 8;
    /** Vertical gap between the plane, the bars, and the hex row. */
    private static final int GAP = 3;
    /** Height of the swatch and hex readout row. */
    private static final int HEX_ROW_HEIGHT = 12;

    /** Total height this widget claims. */
    public static final int HEIGHT = SV_HEIGHT + GAP + BAR_HEIGHT + GAP + BAR_HEIGHT + GAP
            + HEX_ROW_HEIGHT;

    private final class_327 textRenderer;
    private final IntSupplier getter;
    private final IntConsumer setter;

    // Live picker state in HSV plus alpha, so hue can be dragged without the saturation collapsing.
    private float hue;        // [0, 1]
    private float saturation; // [0, 1]
    private float value;      // [0, 1]
    private int alpha;        // [0, 255]

    private enum DragTarget { NONE, SV, HUE, ALPHA }
    private DragTarget dragging = DragTarget.NONE;

    public ColorPickerWidget(class_327 textRenderer, int x, int y, int width, IntSupplier getter, IntConsumer setter) {
        // The height is always HEIGHT, 91 px (54 + 3 + 8 + 3 + 8 + 3 + 12), whatever the width.
        super(x, y, width, HEIGHT, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.getter = getter;
        this.setter = setter;
        // Seeds the HSV state from the getter so the first render and any drag start from the
        // stored color.
        decompose(getter.getAsInt());
    }

    /** Unpack an ARGB int into the internal HSV+alpha representation the sliders edit. */
    private void decompose(int argb) {
        // Alpha comes from the top byte. For example, 0x80FF0000 gives alpha 128 and r 255.
        this.alpha = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // A grey input yields saturation 0, and black also yields value 0, so any earlier hue is
        // lost. Keeping HSV in fields avoids re-deriving it from ARGB during a drag.
        float[] hsv = Color.RGBtoHSB(r, g, b, null);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }

    /** Pack the live HSV+alpha state into the ARGB int used everywhere else. */
    private int compose() {
        int rgb = Color.HSBtoRGB(hue, saturation, value);
        // HSBtoRGB returns alpha 0xFF, so it is masked off and the stored alpha is put back.
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    private void pushColor() {
        setter.accept(compose());
    }

    // ---------------------------------------------------------------------
    // Layout: SV plane on top, then hue bar, opacity bar, hex row.
    // ---------------------------------------------------------------------

    private int svY()       { return method_46427(); }
    private int hueY()      { return method_46427() + SV_HEIGHT + GAP; }
    private int alphaY()    { return method_46427() + SV_HEIGHT + GAP + BAR_HEIGHT + GAP; }
    private int hexRowY()   { return method_46427() + SV_HEIGHT + GAP + BAR_HEIGHT + GAP + BAR_HEIGHT + GAP; }

    // ---------------------------------------------------------------------
    // Input: drag SV / hue / alpha.
    // ---------------------------------------------------------------------

    // A drag belongs to the plane or bar the press began on.
    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        startDrag(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Also declines while field_22764 or field_22763 is false. The method_25348 path performs
        // no such check.
        if (!field_22764 || !field_22763 || !method_25405(click.comp_4798(), click.comp_4799())) return false;
        startDrag(click.comp_4798(), click.comp_4799());
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (dragging == DragTarget.NONE) return false;
        applyPointer(click.comp_4798(), click.comp_4799());
        return true;
    }

    public boolean isDragging() {
        return dragging != DragTarget.NONE;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        dragging = DragTarget.NONE;
        return super.method_25406(click);
    }

    private void startDrag(double mouseX, double mouseY) {
        // Bands are tested top to bottom. A press in a 3 px gap or on the hex row sets NONE and
        // pushes nothing.
        if (mouseY >= svY() && mouseY < svY() + SV_HEIGHT) {
            dragging = DragTarget.SV;
        } else if (mouseY >= hueY() && mouseY < hueY() + BAR_HEIGHT) {
            dragging = DragTarget.HUE;
        } else if (mouseY >= alphaY() && mouseY < alphaY() + BAR_HEIGHT) {
            dragging = DragTarget.ALPHA;
        } else {
            dragging = DragTarget.NONE;
            return;
        }
        applyPointer(mouseX, mouseY);
    }

    /** Map the pointer into the drag target's range, clamped to its bounds. */
    private void applyPointer(double mouseX, double mouseY) {
        int x = method_46426();
        int w = method_25368();
        // Clamped, so a drag past either edge pins to 0 or 1.
        double fraction = clamp01((mouseX - x) / (double) w);

        switch (dragging) {
            case SV -> {
                saturation = (float) fraction;
                // Inverted so the top of the plane is value 1 and the bottom is 0. A pointer 27 px
                // down gives 0.5.
                value = 1.0F - (float) clamp01((mouseY - svY()) / (double) SV_HEIGHT);
            }
            // Hue 1.0 at the right edge yields the same color as 0.0, because HSBtoRGB uses only
            // the fractional part.
            case HUE -> hue = (float) fraction;
            // A fraction of 0.5 gives round(127.5) = 128.
            case ALPHA -> alpha = Math.round((float) fraction * 255.0F);
            default -> { }
        }
        // Pushes on every pointer event, even when the packed color did not change.
        pushColor();
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    // ---------------------------------------------------------------------
    // Paint: SV plane, hue bar, opacity bar, hex readout.
    // ---------------------------------------------------------------------

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Keep the HSV state in step with edits made elsewhere, so the widget never
        // disagrees with the value it mirrors.
        int current = getter.getAsInt();
        // Decomposes only on a mismatch. While dragging, the getter returns the pushed compose()
        // value, so a greyed-out hue survives.
        if (current != compose()) decompose(current);

        int x = method_46426();
        int w = method_25368();

        drawSvSquare(context, x, svY(), w);
        int markerX = x + Math.round(saturation * w);
        int markerY = svY() + Math.round((1.0F - value) * SV_HEIGHT);
        drawMarker(context, markerX, markerY);

        drawHueBar(context, x, hueY(), w);
        drawBarMarker(context, x + Math.round(hue * w), hueY());

        drawAlphaBar(context, x, alphaY(), w);
        drawBarMarker(context, x + Math.round((alpha / 255.0F) * w), alphaY());

        // Hex readout with an opaque swatch of the packed color.
        int swatch = HEX_ROW_HEIGHT;
        int composed = compose();
        // The swatch is forced opaque so a transparent color stays visible. The hex text still
        // shows the real alpha.
        context.method_25294(x, hexRowY(), x + swatch, hexRowY() + swatch, 0xFF000000 | (composed & 0x00FFFFFF));
        drawBorder(context, x, hexRowY(), swatch, swatch, Theme.INACTIVE);
        // Always 8 digits with alpha first. For example, 0x80FF0000 prints as #80FF0000.
        String hex = String.format("#%08X", composed);
        context.method_51433(textRenderer, hex, x + swatch + 5, hexRowY() + 2, Theme.TEXT_PRIMARY, false);
    }

    private void drawSvSquare(class_332 context, int x, int y, int w) {
        // At most 48 strips. Integer edges (i·w)/steps tile the width with no gaps. For w = 100,
        // strip 0 spans 0–2 and strip 1 spans 2–4.
        int steps = Math.max(1, Math.min(w, 48));
        for (int i = 0; i < steps; i++) {
            // Samples each strip at its center.
            float s = (i + 0.5F) / steps;
            int top = 0xFF000000 | (Color.HSBtoRGB(hue, s, 1.0F) & 0x00FFFFFF);
            int bottom = 0xFF000000; // value = 0 at the bottom of the plane
            int x0 = x + (i * w) / steps;
            int x1 = x + ((i + 1) * w) / steps;
            context.method_25296(x0, y, x1, y + SV_HEIGHT, top, bottom);
        }
        drawBorder(context, x, y, w, SV_HEIGHT, Theme.INACTIVE);
    }

    private void drawHueBar(class_332 context, int x, int y, int w) {
        int steps = Math.max(1, Math.min(w, 64));
        for (int i = 0; i < steps; i++) {
            float h = (i + 0.5F) / steps;
            int color = 0xFF000000 | (Color.HSBtoRGB(h, 1.0F, 1.0F) & 0x00FFFFFF);
            int x0 = x + (i * w) / steps;
            int x1 = x + ((i + 1) * w) / steps;
            context.method_25294(x0, y, x1, y + BAR_HEIGHT, color);
        }
        drawBorder(context, x, y, w, BAR_HEIGHT, Theme.INACTIVE);
    }

    private void drawAlphaBar(class_332 context, int x, int y, int w) {
        // Fade from fully transparent to the current hue/saturation/value.
        int rgb = Color.HSBtoRGB(hue, saturation, value) & 0x00FFFFFF;
        int steps = Math.max(1, Math.min(w, 64));
        for (int i = 0; i < steps; i++) {
            int a = Math.round((i + 0.5F) / steps * 255.0F);
            int color = (a << 24) | rgb;
            int x0 = x + (i * w) / steps;
            int x1 = x + ((i + 1) * w) / steps;
            context.method_25294(x0, y, x1, y + BAR_HEIGHT, color);
        }
        drawBorder(context, x, y, w, BAR_HEIGHT, Theme.INACTIVE);
    }

    private void drawMarker(class_332 context, int x, int y) {
        context.method_25294(x - 2, y - 2, x + 2, y + 2, 0xFF000000);
        context.method_25294(x - 1, y - 1, x + 1, y + 1, 0xFFFFFFFF);
    }

    private void drawBarMarker(class_332 context, int x, int y) {
        // Extends 1 px above and below the bar.
        context.method_25294(x - 1, y - 1, x + 1, y + BAR_HEIGHT + 1, 0xFFFFFFFF);
    }

    /**
     * The border is drawn inside the w × h rectangle, covering its outermost pixels.
     */
    private void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    protected void method_47399(class_6382 narration) {
        method_37021(narration);
    }
}
