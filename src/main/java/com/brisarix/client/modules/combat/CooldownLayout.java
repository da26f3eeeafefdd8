package com.brisarix.client.modules.combat;

/**
 * Pure geometry for the cooldowns strip: how big each cell is and where it sits. A cell is a
 * fixed 16px icon; with seconds shown, a row puts the text under each icon and a column puts it
 * beside each icon.
 */
public final class CooldownLayout {
    /** Icon edge in pixels. */
    public static final int ICON = 16;
    /** Gap between cells (row) or rows (column). */
    public static final int GAP = 4;
    /** Gap between an icon and its text. */
    public static final int TEXT_GAP = 2;
    /** Distance from the screen centre to the anchored strip's top. */
    public static final int CROSSHAIR_OFFSET = 16;

    private CooldownLayout() {
    }

    /** One cell's width: the icon, widened by the text under it in a row or beside it in a column. */
    public static int cellWidth(boolean row, boolean seconds, int textWidth) {
        if (!seconds) return ICON;
        // In a row the text sits under the icon, so the cell is as wide as the wider of the two;
        // in a column it is 16 + 2 + text width.
        return row ? Math.max(ICON, textWidth) : ICON + TEXT_GAP + textWidth;
    }

    /** One cell's height: the icon plus the text under it in a row, else just the icon. */
    public static int cellHeight(boolean row, boolean seconds, int fontHeight) {
        return row && seconds ? ICON + TEXT_GAP + fontHeight : ICON;
    }

    /** The whole strip's width for {@code count} cells (at least one, so empty still has a size). */
    public static int width(int count, boolean row, boolean seconds, int textWidth) {
        int cell = cellWidth(row, seconds, textWidth);
        int entries = Math.max(1, count);
        // E.g. 3 cells 16 wide in a row: 3 * 16 + 2 * 4 = 56; a column is one cell wide.
        return row ? entries * cell + (entries - 1) * GAP : cell;
    }

    /** The whole strip's height for {@code count} cells. */
    public static int height(int count, boolean row, boolean seconds, int fontHeight) {
        int cell = cellHeight(row, seconds, fontHeight);
        int entries = Math.max(1, count);
        return row ? cell : entries * cell + (entries - 1) * GAP;
    }

    /** Cell {@code index}'s left edge, relative to the strip's left. */
    public static int cellX(int index, boolean row, boolean seconds, int textWidth) {
        return row ? index * (cellWidth(true, seconds, textWidth) + GAP) : 0;
    }

    /** Cell {@code index}'s top edge, relative to the strip's top. */
    public static int cellY(int index, boolean row, boolean seconds, int fontHeight) {
        return row ? 0 : index * (cellHeight(false, seconds, fontHeight) + GAP);
    }

    /** The anchored strip's left edge: centred horizontally, kept on-screen. */
    public static int crosshairX(int screenWidth, int scaledWidth) {
        // A strip wider than the screen starts at 0 rather than at a negative x.
        return Math.max(0, (screenWidth - scaledWidth) / 2);
    }

    /** The anchored strip's top: {@link #CROSSHAIR_OFFSET} pixels below the screen centre, kept on-screen. */
    public static int crosshairY(int screenHeight, int scaledHeight) {
        // The bottom limit is applied before the top one, so a strip taller than the screen sticks
        // to the top: height 240 with a strip 20 tall gives min(136, 220) = 136.
        return Math.max(0, Math.min(screenHeight / 2 + CROSSHAIR_OFFSET, screenHeight - scaledHeight));
    }

    /** First pixel row of the progress sweep over the icon; the rows above it are already ready. */
    public static int sweepTop(float progress) {
        // Floor here and ceil in sweepHeight make the two add up to the whole icon: progress 0.3
        // gives top 11 and height 5.
        return (int) Math.floor(ICON * (1.0F - progress));
    }

    public static int sweepHeight(float progress) {
        return (int) Math.ceil(ICON * progress);
    }

    /** The remaining time in tenths of a second, rounded up so anything unready reads at least 0.1s. */
    public static int tenths(float remainingTicks) {
        if (remainingTicks <= 0.0F) return 0;
        // Two ticks per tenth. The small subtraction keeps exact values from rounding up through
        // float error; 5 ticks is 2.5, which gives 3, or "0.3s".
        return Math.max(1, (int) Math.ceil(remainingTicks / 2.0F - 1.0E-4F));
    }

    /** {@code tenths} as text, e.g. 12 gives "1.2s". */
    public static String secondsText(int tenths) {
        // Expects a non-negative count, as tenths() returns; 7 gives "0.7s".
        return tenths / 10 + "." + tenths % 10 + "s";
    }
}
