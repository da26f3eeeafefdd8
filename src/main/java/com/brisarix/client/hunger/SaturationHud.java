package com.brisarix.client.hunger;

import java.util.Arrays;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9848;

/**
 * Draws the hunger bar, saturation outlines over its shanks and an exhaustion
 * overlay along its right edge.
 */
public final class SaturationHud {
    public static final int SHANKS = 10;
    public static final int SHANK_SIZE = 9;
    public static final int SHANK_STEP = 8;
    /**
     * Ten 8 px steps plus one, 81 px, since 9 px shanks overlap by a pixel.
     */
    public static final int BAR_WIDTH = SHANKS * SHANK_STEP + 1;

    private static final class_2960 FOOD_EMPTY = class_2960.method_60656("hud/food_empty");
    private static final class_2960 FOOD_HALF = class_2960.method_60656("hud/food_half");
    private static final class_2960 FOOD_FULL = class_2960.method_60656("hud/food_full");

    /**
     * Indexed by quarter count; the value is the first outline column used. Column 9 yields no
     * runs, so 0 quarters draws nothing.
     */
    private static final int[] QUARTER_FROM_X = {9, 6, 4, 2, 0};
    private static final String[] OUTLINE = {
            "..##.....",
            ".#..#....",
            "#....#...",
            "#.....#..",
            ".#....#..",
            "..#...#..",
            "...###.##",
            "......#.#",
            "......##.",
    };

    /** Flattened [x, y, width] outline runs for each quarter count. */
    private static final int[][] OUTLINE_RUNS = new int[QUARTER_FROM_X.length][];

    static {
        for (int quarters = 0; quarters < QUARTER_FROM_X.length; quarters++) {
            OUTLINE_RUNS[quarters] = runs(QUARTER_FROM_X[quarters]);
        }
    }

    private SaturationHud() {
    }

    /**
     * @return the 0..4 quarters saturation fills shank {@code shank} by
     */
    public static int quarters(float saturation, int shank) {
        // Each shank holds 2 saturation. With saturation 5, shank 1 gets fill 1.5 (4 quarters) and
        // shank 2 gets fill 0.5 (2, since 0.5 is not above 0.5).
        float fill = saturation / 2.0F - shank;
        if (fill >= 1.0F) {
            return 4;
        }
        if (fill > 0.5F) {
            return 3;
        }
        if (fill > 0.25F) {
            return 2;
        }
        return fill > 0.0F ? 1 : 0;
    }

    /**
     * Width of the exhaustion overlay, proportional to the progress towards the
     * next drain step.
     */
    public static int exhaustionWidth(float exhaustion) {
        float share = Math.max(0.0F, Math.min(1.0F, exhaustion / 4.0F));
        // 2.0 exhaustion is half the bar: 40.5 rounds to 41.
        return Math.round(share * BAR_WIDTH);
    }

    /** @return the left edge of the shank cell drawn at {@code shank} */
    public static int shankX(int right, int shank) {
        // Shank 0 is rightmost. Shank 9 starts at right - 81.
        return right - shank * SHANK_STEP - SHANK_SIZE;
    }

    public static void drawExhaustion(class_332 context, int right, int top, float exhaustion, int color) {
        int width = exhaustionWidth(exhaustion);
        if (width > 0) {
            context.method_25294(right - width, top, right, top + SHANK_SIZE, color);
        }
    }

    public static void drawSaturation(class_332 context, int right, int top, float saturation, int color) {
        for (int shank = 0; shank < SHANKS; shank++) {
            int quarters = quarters(saturation, shank);
            if (quarters == 0) {
                // Quarters never rise for later shanks, so the first empty shank ends the loop.
                return;
            }
            int[] runs = OUTLINE_RUNS[quarters];
            int x = shankX(right, shank);
            for (int i = 0; i < runs.length; i += 3) {
                context.method_25294(x + runs[i], top + runs[i + 1], x + runs[i] + runs[i + 2], top + runs[i + 1] + 1, color);
            }
        }
    }

    public static void drawShanks(class_332 context, int right, int top, int food) {
        for (int shank = 0; shank < SHANKS; shank++) {
            int x = shankX(right, shank);
            context.method_52706(class_10799.field_56883, FOOD_EMPTY, x, top, SHANK_SIZE, SHANK_SIZE);
            // Color -1 is 0xFFFFFFFF.
            drawShank(context, x, top, food, shank, -1);
        }
    }

    /** Draws only the shanks that are not already full and that the food after eating fills, tinted with the given alpha. */
    public static void drawFoodPreview(class_332 context, int right, int top, int food, int foodAfter, float alpha) {
        int color = class_9848.method_61330(Math.round(alpha * 255.0F), 0xFFFFFF);
        for (int shank = 0; shank < SHANKS; shank++) {
            // Skips shanks already full at the current food, and draws only those that foodAfter
            // fills at least halfway.
            if (shank * 2 + 2 > food && shank * 2 + 1 <= foodAfter) {
                drawShank(context, shankX(right, shank), top, foodAfter, shank, color);
            }
        }
    }

    private static void drawShank(class_332 context, int x, int top, int food, int shank, int color) {
        // Shank n is full at food 2n + 2 and half at 2n + 1. Food 7 gives shanks 0-2 full and
        // shank 3 half.
        if (shank * 2 + 1 < food) {
            context.method_52707(class_10799.field_56883, FOOD_FULL, x, top, SHANK_SIZE, SHANK_SIZE, color);
        } else if (shank * 2 + 1 == food) {
            context.method_52707(class_10799.field_56883, FOOD_HALF, x, top, SHANK_SIZE, SHANK_SIZE, color);
        }
    }

    /**
     * Splits the outline, from column {@code fromX} on, into flattened
     * [x, y, width] runs of filled pixels.
     */
    static int[] runs(int fromX) {
        // Sized for the worst case of one run per pixel at 3 ints each, then trimmed to the runs
        // found.
        int[] buffer = new int[SHANK_SIZE * SHANK_SIZE * 3];
        int length = 0;
        for (int y = 0; y < OUTLINE.length; y++) {
            String row = OUTLINE[y];
            int x = fromX;
            while (x < row.length()) {
                if (row.charAt(x) != '#') {
                    x++;
                    continue;
                }
                int start = x;
                while (x < row.length() && row.charAt(x) == '#') {
                    x++;
                }
                buffer[length++] = start;
                buffer[length++] = y;
                buffer[length++] = x - start;
            }
        }
        return Arrays.copyOf(buffer, length);
    }
}
