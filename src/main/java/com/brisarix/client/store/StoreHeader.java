/*
 * Places the header's category icons and its Store | Owned toggle for a given screen and column
 * width. of fixes the column's edges and shrinks the icon side until the icons and toggle fit; the
 * other methods derive positions from those four values. Row positions are constants, so only the
 * horizontal layout depends on the screen.
 */
package com.brisarix.client.store;

/**
 * The store header's layout across the content column, so it lines up with the grid below it.
 * The first row (y 10) holds Back, the heading, the wallet pill and Top Up; the second holds the
 * category icons from the left and the Store | Owned toggle at the right. Both rows end above y 68,
 * where the banner or the grid begins.
 *
 * @param x the column's left edge
 * @param right the column's right edge
 * @param icon the side of a category icon button
 * @param segment the width of each toggle segment
 */
public record StoreHeader(int x, int right, int icon, int segment) {
    /** The largest icon button. */
    private static final int ICON = 22;

    /** Between icons, and between the last icon and the toggle at the least. */
    private static final int GAP = 4;

    /** The second row: 38 to 62. */
    private static final int ROW = 38, ROW_HEIGHT = 24;

    /** The toggle's buttons are as tall as the header's other buttons. */
    private static final int TOGGLE_HEIGHT = 20;

    public static StoreHeader of(int screenWidth, int contentWidth, int categoryCount, int segment) {
        // Centred the way HubViewport centres the closed grid.
        int x = (screenWidth - contentWidth) / 2;
        // The icons shrink rather than run into the toggle. For example, a 400 px column with
        // 45 px segments leaves 400 − 90 − 2 × 4 − 6 × 4 = 278 px for seven icons: 39 each, so the
        // full 22.
        int room = contentWidth - 2 * segment - 2 * GAP - (categoryCount - 1) * GAP;
        // For example, a 200 px column with 45 px segments and seven icons leaves 200 − 90 − 8 −
        // 24 = 78, so each icon is 11 px. The clamp holds the side at 1 or more even when room is
        // negative, and max(1, …) guards against zero categories.
        int icon = Math.clamp(room / Math.max(1, categoryCount), 1, ICON);
        return new StoreHeader(x, x + contentWidth, icon, segment);
    }

    public int iconX(int i) {
        // Icons step by icon + GAP, so with 22 px icons, icon i sits at x + 26i.
        return x + i * (icon + GAP);
    }

    /** Icons are centred in the second row. */
    public int iconY() {
        // With 22 px icons this is 38 + 1 = 39.
        return ROW + (ROW_HEIGHT - icon) / 2;
    }

    /** The two segments end at the right edge. */
    public int toggleX() {
        return right - 2 * segment;
    }

    public int toggleY() {
        // Always 38 + 2 = 40.
        return ROW + (ROW_HEIGHT - TOGGLE_HEIGHT) / 2;
    }
}
