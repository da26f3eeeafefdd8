package com.brisarix.client.gui.scale;

/**
 * Pure geometry for presenting an item-slot/crafting screen at its own GUI
 * scale while the cursor is still read in the game window's coordinates.
 */
public final class ContainerScale {
    public static final int MIN_WIDTH = 320;
    public static final int MIN_HEIGHT = 240;

    private ContainerScale() {
    }

    /** Scale factor for the chosen level, capped to what fits the framebuffer. */
    public static int scaleFactor(int level, int gameFactor, int framebufferWidth, int framebufferHeight) {
        int max = GuiScaleLevels.maxUsableLevel(framebufferWidth, framebufferHeight, MIN_WIDTH, MIN_HEIGHT);
        return GuiScaleLevels.scaleFactorFor(level, gameFactor, max);
    }

    /**
     * All three must hold. When the factors are equal the game scale already matches, so there is
     * nothing to rescale.
     */
    public static boolean shouldScale(boolean itemSlotScreen, boolean enabled, int containerFactor, int gameFactor) {
        return itemSlotScreen && enabled && containerFactor != gameFactor;
    }

    /** Scaled GUI size for a framebuffer dimension, rounded up. */
    public static int scaledSize(int framebufferSize, int factor) {
        // Ceiling division: 1921 px at factor 2 gives 961, so a trailing partial logical pixel is
        // still covered. factor must be positive.
        return (framebufferSize + factor - 1) / factor;
    }

    /** Convert one logical-window coordinate axis into local-scaled coordinates. */
    public static double toScaled(double windowPosition, int windowSize, int scaledSize) {
        // Proportional mapping: with windowSize 960 and scaledSize 640, position 480 becomes 320.
        // A non-positive window size yields 0 instead of dividing by zero.
        return windowSize <= 0 ? 0.0 : windowPosition * scaledSize / windowSize;
    }
}
