package com.brisarix.client.modules.render;

/**
 * The pure mathematics behind the performance optimizations, kept free of
 * any Minecraft type. The decisions the live code makes -- which FPS cap
 * applies, whether an entity or particle is beyond draw distance, whether the
 * particle budget is spent -- route through one of these methods.
 *
 * <p>Every method is a pure function of its arguments. Nothing here reads the
 * clock, a setting, or Minecraft state.
 */
public final class PerformanceLimits {

    /** No ceiling. The value handed to the frame limiter for an uncapped frame. */
    public static final int UNCAPPED = Integer.MAX_VALUE;

    private PerformanceLimits() {
    }

    /**
     * Whether {@code distanceSq} (a squared block distance) lies past the
     * {@code maxDistance} draw distance.
     *
     * @param distanceSq  squared distance to the camera
     * @param maxDistance the draw distance in blocks, not squared
     * @return true when it should be skipped
     */
    public static boolean beyond(double distanceSq, double maxDistance) {
        // Squared distances are compared so no square root is taken. For a 128-block limit the
        // threshold is 16384. A point exactly at the limit is kept, because the test is strict.
        return distanceSq > maxDistance * maxDistance;
    }

    /**
     * Whether a live budget has run out. A non-positive cap admits nothing.
     *
     * @param live  how many already exist
     * @param cap   the configured ceiling
     * @return true when no more may be created
     */
    public static boolean overCap(int live, int cap) {
        // Reaching the cap already refuses: with cap 4000, the 4000th live one blocks the next. A
        // cap of zero or less refuses everything.
        return live >= cap;
    }

    /**
     * Choose the framerate ceiling for the current situation. An unfocused or
     * minimised window always gets the background cap; otherwise, outside a
     * world the menu cap applies; in a world, after long enough idle, the idle
     * cap applies; and only an active, focused, in-world game runs free.
     *
     * @param focused       the window is foreground
     * @param minimized     the window is iconified
     * @param inMenu        no world is loaded
     * @param idleMillis    time since the last keyboard or mouse input
     * @param unfocusedFps  cap used when the window is not in the foreground
     * @param menuFps       cap used outside a world
     * @param idleFps       cap used in-world once {@code idleMillis} reaches {@code idleSeconds}
     * @param idleSeconds   idle length, in seconds, before {@code idleFps} applies
     * @return the target frames per second, or {@link #UNCAPPED}
     */
    public static int fpsCap(boolean focused, boolean minimized, boolean inMenu,
                             long idleMillis, int unfocusedFps, int menuFps,
                             int idleFps, int idleSeconds) {
        // Order matters. Focus is tested before the menu, so a background window on the menu gets
        // the background cap, not the menu cap.
        if (!focused || minimized) {
            return unfocusedFps;
        }
        if (inMenu) {
            return menuFps;
        }
        // The 1000L keeps the multiplication in long arithmetic, so 60 seconds becomes 60000 ms
        // without int overflow. With idleSeconds 0 the idle cap applies at once; a negative
        // idleMillis stays uncapped.
        return idleMillis >= idleSeconds * 1000L ? idleFps : UNCAPPED;
    }
}
