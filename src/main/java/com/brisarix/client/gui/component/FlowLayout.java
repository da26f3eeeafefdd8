/*
 * Places tiles left to right and starts a new row when the next tile would pass the width limit.
 * It returns each tile's x offset, row index and clamped width, plus the row count.
 */
package com.brisarix.client.gui.component;

/** Pure greedy line wrapping for tiles of given widths. */
public final class FlowLayout {

    public record Placement(int[] x, int[] line, int[] width, int lines) { }

    private FlowLayout() { }

    public static Placement wrap(int[] widths, int maxWidth, int gap) {
        int n = widths.length;
        int[] x = new int[n];
        int[] line = new int[n];
        int[] width = new int[n];
        int budget = Math.max(1, maxWidth);
        int column = 0;
        int row = 0;
        for (int i = 0; i < n; i++) {
            // Each width is clamped to 1..budget, so an oversized tile fills a row alone rather
            // than overflowing it.
            int clamped = Math.max(1, Math.min(budget, widths[i]));
            // The trailing gap counts toward the row; with budget 100 and gap 4, widths 60 and 50
            // go on separate rows because 64 + 50 > 100.
            if (column > 0 && column + clamped > budget) {
                row++;
                column = 0;
            }
            x[i] = column;
            line[i] = row;
            width[i] = clamped;
            column += clamped + gap;
        }
        return new Placement(x, line, width, n == 0 ? 0 : row + 1);
    }
}
