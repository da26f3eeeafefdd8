package com.brisarix.client.cosmetics.cape.texture;

import net.minecraft.class_1011;

/**
 * Coverage map of an animated cape on a grid of at most 64×64 cells: one
 * 64-bit column mask per row, combined across all frames. A set bit means
 * some texel in that cell is not fully transparent in at least one frame.
 */
public final class CapeCoverage {
    private static final int MAX_CELLS = 64;

    static final int MARGIN = 2; // cells of slack; see clear()

    private final int columns;
    private final int rows;
    // [row] bit i = column i has a non-transparent texel in some frame
    private final long[] cells;

    CapeCoverage(int columns, int rows, long[] cells) {
        this.columns = columns;
        this.rows = rows;
        this.cells = cells;
    }

    /** Builds the map by sampling every frame of the strip. */
    public static CapeCoverage of(class_1011 image, int frameHeight, int frames) {
        int width = image.method_4307();
        int columns = Math.min(width, MAX_CELLS);
        int rows = Math.min(frameHeight, MAX_CELLS);
        long[] cells = new long[rows];
        for (int frame = 0; frame < frames; frame++) {
            int top = frame * frameHeight;
            for (int y = 0; y < frameHeight; y++) {
                // Texels are scaled down onto at most 64 cells per axis. At width 128, texels 0
                // and 1 both map to column 0.
                int row = (int) ((long) y * rows / frameHeight);
                for (int x = 0; x < width; x++) {
                    // Any nonzero top byte in any frame marks the cell.
                    if ((image.method_61940(x, top + y) >>> 24) != 0) {
                        cells[row] |= 1L << (int) ((long) x * columns / width);
                    }
                }
            }
        }
        return new CapeCoverage(columns, rows, cells);
    }

    /**
     * True only when the rectangle [u0,u1]×[v0,v1] touches no covered cell.
     * The cell range is widened by {@link #MARGIN} cells on every side —
     * clamped at the texture edge when not repeating, wrapped when repeating.
     * An inverted rectangle returns false.
     */
    public boolean clear(float u0, float v0, float u1, float v1, boolean repeat) {
        if (u0 > u1 || v0 > v1) return false;

        int c0 = (int) Math.floor(u0 * columns) - MARGIN;
        int c1 = (int) Math.floor(u1 * columns) + MARGIN;
        int r0 = (int) Math.floor(v0 * rows) - MARGIN;
        int r1 = (int) Math.floor(v1 * rows) + MARGIN;

        long xs; // column bits to test
        if (repeat) {
            if (c1 - c0 + 1 >= columns || r1 - r0 + 1 >= rows) {
                return empty(); // a full sweep of the texture: clear only if all clear
            }
            xs = wrappedMask(Math.floorMod(c0, columns), c1 - c0 + 1);
        } else {
            // Without repeat the widened range is clamped to the grid, so a rectangle lying off
            // the texture still tests the edge cells.
            xs = mask(Math.max(0, Math.min(columns - 1, c0)),
                Math.max(0, Math.min(columns - 1, c1)));
            r0 = Math.max(0, Math.min(rows - 1, r0));
            r1 = Math.max(0, Math.min(rows - 1, r1));
        }
        for (int r = r0; r <= r1; r++) {
            if ((cells[repeat ? Math.floorMod(r, rows) : r] & xs) != 0) return false;
        }
        return true;
    }

    private boolean empty() {
        for (long row : cells) if (row != 0) return false;
        return true;
    }

    private static long mask(int from, int to) {
        // Java reduces a long shift by 64 to a shift by 0, so to == 63 uses all ones directly. For
        // example, mask(2,4) = 0b11100.
        long upto = to == 63 ? -1L : (1L << (to + 1)) - 1;
        return upto & (-(1L << from));
    }

    private long wrappedMask(int from, int width) {
        int end = from + width - 1;
        // A span past the last column splits into two masks. With 64 columns, from 62 and width 4
        // cover columns 62, 63, 0 and 1.
        if (end < columns) return mask(from, end);
        return mask(from, columns - 1) | mask(0, end - columns);
    }
}
