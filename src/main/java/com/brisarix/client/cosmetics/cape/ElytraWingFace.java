package com.brisarix.client.cosmetics.cape;

import java.util.Arrays;
import java.util.function.BiPredicate;

/**
 * The kept texels of the elytra face region ({@code U0..U0+COLUMNS, V0..V0+ROWS} in texel space),
 * stored as horizontal runs per row, plus the mapping from face texels to wing-local and
 * face-plane coordinates.
 */
public final class ElytraWingFace {
    public static final int U0 = 36;
    public static final int V0 = 2;
    public static final int COLUMNS = 10;
    public static final int ROWS = 20;

    /** Z of the glow plane in box-local space. */
    public static final float FACE_Z = 3.05f;

    private static final float X_PER_TEXEL = 1.2f;
    private static final float Y_PER_TEXEL = 1.1f;

    private static final float FACE_Y_PER_TEXEL = 0.8f;

    private final int[] cells; // triplets: columnStart, columnEndExclusive, row

    public ElytraWingFace(BiPredicate<Integer, Integer> keeps) {
        // This is sized for the worst case of three ints per texel. A row holds at most five runs,
        // so at most 300 of the 600 slots are used. count never overruns, and the array is trimmed
        // afterwards.
        int[] out = new int[COLUMNS * ROWS * 3];
        int count = 0;
        for (int row = 0; row < ROWS; row++) {
            int start = -1;
            // The loop goes one column past the region. That extra step is never kept, so it
            // closes a run that reaches the last column. A full row gives the single run 0..10.
            for (int column = 0; column <= COLUMNS; column++) {
                // keeps receives texel coordinates, u in 36..45 and v in 2..21, not face-relative
                // indices.
                boolean kept = column < COLUMNS && keeps.test(U0 + column, V0 + row);
                if (kept && start < 0) {
                    start = column;
                } else if (!kept && start >= 0) {
                    out[count++] = start;
                    out[count++] = column;
                    out[count++] = row;
                    start = -1;
                }
            }
        }
        // Cells are in row order, with columns ascending within each row. A row with no kept
        // texels contributes no cell.
        this.cells = Arrays.copyOf(out, count);
    }

    /** A face that keeps every texel of the region. */
    public static ElytraWingFace rectangle() {
        return new ElytraWingFace((u, v) -> true);
    }

    public int cellCount() {
        return cells.length / 3;
    }

    public int column0(int cell) {
        return cells[cell * 3];
    }

    public int column1(int cell) {
        return cells[cell * 3 + 1];
    }

    public int row(int cell) {
        return cells[cell * 3 + 2];
    }

    /** Box-local x of face column {@code column} on the given wing. */
    public static float localX(boolean left, float column) {
        // The left wing runs the opposite way. Column 0 maps to x = 1 on the left and -1 on the
        // right, and column 10 maps to -11 and 11.
        return left ? 1f - column * X_PER_TEXEL : -1f + column * X_PER_TEXEL;
    }

    public static float localY(float row) {
        return -1f + row * Y_PER_TEXEL;
    }

    /**
     * Face-plane x of face column {@code column}; mirrored on the left wing.
     */
    public static float faceX(boolean left, float column) {
        // On the left wing column 0 maps to 10 and column 10 maps to 0.
        return left ? COLUMNS - column : column;
    }

    /** Face-plane y of face row {@code row}. */
    public static float faceY(float row) {
        // Row 20 maps to y = 16.
        return row * FACE_Y_PER_TEXEL;
    }
}
