package com.brisarix.client.cosmetics.preview;

import org.jetbrains.annotations.Nullable;

/**
 * The pause-menu preview rectangle, as pure geometry: the model area followed by the
 * button row below it.
 */
public record PausePreviewLayout(int x, int y, int width, int modelHeight) {

    public static final int EDGE = 6;
    public static final int TOP = 34;
    public static final int GAP = 10;
    public static final int MIN_WIDTH = 88;
    public static final int MAX_WIDTH = 120;
    public static final int MIN_MODEL = 72;
    public static final int MAX_MODEL = 150;
    public static final int BUTTON = 20;
    public static final int BUTTON_GAP = 4;

    /**
     * Fit left of the column, vertically centred on it. Null when there is not enough room.
     */
    public static @Nullable PausePreviewLayout fit(int screenWidth, int screenHeight,
            int columnLeft, int columnTop, int columnBottom) {
        // Width left of the column after the gap and edge, e.g. columnLeft 200 → 184, width 120, x
        // 6 + 32 = 38.
        int available = Math.min(columnLeft, screenWidth) - GAP - EDGE;
        // The model shrinks with the screen, e.g. height 240 → 176, capped to 150.
        int model = Math.min(MAX_MODEL, screenHeight - TOP - EDGE - BUTTON_GAP - BUTTON);
        if (available < MIN_WIDTH || model < MIN_MODEL) return null;
        int width = Math.min(MAX_WIDTH, available);
        int groupHeight = model + BUTTON_GAP + BUTTON;
        int anchorY = (columnTop + columnBottom - groupHeight) / 2;
        // Passing the model check guarantees the upper bound is at least TOP, so clamp never sees
        // min above max.
        int y = Math.clamp(anchorY, TOP, screenHeight - EDGE - groupHeight);
        return new PausePreviewLayout(EDGE + (available - width) / 2, y, width, model);
    }

    public int buttonsY() {
        return y + modelHeight + BUTTON_GAP;
    }

    /** One-past-the-end edge of the whole group. */
    public int bottom() {
        return buttonsY() + BUTTON;
    }

    /** Width left for the cosmetics button beside the eye toggle. */
    public int cosmeticsWidth() {
        // Leaves a 2-pixel gap before the eye, e.g. width 120 → cosmetics 98, eye at x + 100.
        return width - BUTTON - BUTTON_GAP / 2;
    }

    /** Left edge of the eye toggle, flush with the model's right edge. */
    public int eyeX() {
        return x + width - BUTTON;
    }

    /** Whether the given rectangle overlaps the whole group. */
    public boolean overlaps(int otherX, int otherY, int otherWidth, int otherHeight) {
        // Half-open rectangles: touching edges do not count as an overlap.
        return otherX < x + width && otherX + otherWidth > x
                && otherY < bottom() && otherY + otherHeight > y;
    }
}
