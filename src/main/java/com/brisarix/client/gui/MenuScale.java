package com.brisarix.client.gui;

import com.brisarix.client.gui.scale.GuiScaleLevels;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Chooses the menu's transform scale for a selected level and derives an integer-backed logical menu size.
 */
public final class MenuScale {
    /** Lowest shared logical main-menu canvas size at 1x. */
    public static final int MIN_WIDTH = 480;
    public static final int MIN_HEIGHT = 320;
    /** Screen space kept free around the menu when shrinking it to fit. */
    private static final int FIT_MARGIN = 10;
    /**
     * Shared by every caller; only setDrawing changes it.
     */
    private static boolean drawing;

    private MenuScale() {}

    /** The highest level whose integer scale gives 480x320 units to the current framebuffer. */
    public static int maxUsableLevel(int framebufferWidth, int framebufferHeight) {
        return GuiScaleLevels.maxUsableLevel(framebufferWidth, framebufferHeight, MIN_WIDTH, MIN_HEIGHT);
    }

    /**
     * The GUI transform scale for one selected level.
     *
     * <p>Level 0 requests exactly Minecraft's GUI scale; higher levels request the level's scale factor
     * relative to it. The result is shrunk so the minimum menu size plus the margin fits on screen,
     * but never below 0.1.
     */
    public static double scale(int level, int guiScaleFactor,
                               int framebufferWidth, int framebufferHeight,
                               int screenWidth, int screenHeight) {
        int factor = GuiScaleLevels.scaleFactorFor(level, guiScaleFactor,
            maxUsableLevel(framebufferWidth, framebufferHeight));
        // Level 0 means exactly the GUI scale. Otherwise the ratio is used: factor 3 over GUI
        // scale 2 asks for 1.5. Math.max guards a zero GUI scale.
        double wanted = level <= 0 ? 1.0 : (double) factor / Math.max(1, guiScaleFactor);
        // A 250x170 screen gives min(240/480, 160/320) = 0.5, so the 480x320 canvas plus margin
        // still fits.
        double fit = Math.min((screenWidth - FIT_MARGIN) / (double) MIN_WIDTH,
            (screenHeight - FIT_MARGIN) / (double) MIN_HEIGHT);
        // The 0.1 floor keeps logicalSize from dividing by zero or a negative scale on tiny
        // screens.
        return Math.max(0.1, Math.min(wanted, fit));
    }

    /** Logical units that fit in one axis. */
    public static int logicalSize(int screenSize, double scale) {
        return (int) Math.floor(screenSize / scale);
    }

    /** Screen coordinate to logical unit, with a small epsilon against rounding error. */
    public static int toLogical(double screen, double scale) {
        // Lets a quotient like 2.9999996 floor to 3 instead of 2.
        return (int) Math.floor(screen / scale + 1.0E-6);
    }

    public static boolean isDrawing() { return drawing; }

    static void setDrawing(boolean menuDrawing) { drawing = menuDrawing; }

    /** Project a logical point through the matrix and floor it to a whole screen pixel. */
    public static void toScreen(Matrix3x2fc matrix, int x, int y, Vector2f out) {
        matrix.transformPosition(x, y, out);
        out.set(class_3532.method_15375(out.x), class_3532.method_15375(out.y));
    }
}
