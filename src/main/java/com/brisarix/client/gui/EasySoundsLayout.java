/*
 * Sizes a card grid of one to three columns from the available width, and scrolls it one row per
 * wheel event, clamped between zero and the maximum.
 */
package com.brisarix.client.gui;

/** Card-grid calculations for the Easy Sounds layout. */
public final class EasySoundsLayout {
    public record Grid(int columns, int cardWidth, int rows, int rowHeight) {}

    private EasySoundsLayout() {}

    public static Grid calculate(int availableWidth, int itemCount, int minimumCardWidth,
            int cardHeight, int gap) {
        // Example: width 500, minimum card 150, gap 10 gives 510 / 160 = 3 columns, cards (500 -
        // 20) / 3 = 160 wide, and 7 items make 3 rows.
        int columns = Math.max(1, Math.min(3,
                (Math.max(1, availableWidth) + gap) / Math.max(1, minimumCardWidth + gap)));
        int cardWidth = Math.max(1, (availableWidth - gap * (columns - 1)) / columns);
        int rows = Math.max(0, (itemCount + columns - 1) / columns);
        return new Grid(columns, cardWidth, rows, cardHeight + gap);
    }

    public static double scrollRows(double current, double wheelAmount, int rowHeight, double maximum) {
        if (wheelAmount == 0) return Math.max(0, Math.min(maximum, current));
        double next = current - Math.signum(wheelAmount) * rowHeight;
        return Math.max(0, Math.min(Math.max(0, maximum), next));
    }
}
