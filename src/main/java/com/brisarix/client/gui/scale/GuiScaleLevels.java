/*
 * Maps a stored slider value to a level from 0 to 6, and a level to its label or scale factor.
 * Level 0 keeps the caller's current factor, and higher levels are capped by maxUsableLevel.
 */
package com.brisarix.client.gui.scale;

/** Pure scale-slider mapping: {@code 0} displays as Auto. */
public final class GuiScaleLevels {
    public static final int AUTO = 0;
    public static final int MAX_LEVEL = 6;

    private static final String[] LABELS = {"Auto", "1x", "2x", "3x", "4x", "5x", "6x"};

    private GuiScaleLevels() {
    }

    /**
     * Raises the level while the next one still leaves at least the minimum logical size, and the
     * result is at least 1; e.g. 1920x1080 with a 320x240 minimum stops at 4, since 1080/5 is 216.
     */
    public static int maxUsableLevel(int framebufferWidth, int framebufferHeight, int minLogicalWidth, int minLogicalHeight) {
        int level = 1;
        while (level < MAX_LEVEL
                && level < framebufferWidth
                && level < framebufferHeight
                && framebufferWidth / (level + 1) >= minLogicalWidth
                && framebufferHeight / (level + 1) >= minLogicalHeight) {
            level++;
        }
        return level;
    }

    public static int scaleFactorFor(int level, int currentGuiScaleFactor, int maxLevel) {
        if (level <= AUTO) return currentGuiScaleFactor;
        return Math.max(1, Math.min(level, Math.min(maxLevel, MAX_LEVEL)));
    }

    public static int level(double storedValue) {
        return (int) Math.max(0L, Math.min((long) MAX_LEVEL, Math.round(storedValue)));
    }

    public static String label(int level) {
        return LABELS[Math.max(0, Math.min(MAX_LEVEL, level))];
    }
}
