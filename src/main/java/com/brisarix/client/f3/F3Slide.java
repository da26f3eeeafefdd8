package com.brisarix.client.f3;

/**
 * The column slide-in: an ease-out cubic over a fixed duration, measured from the first
 * frame after a reset.
 */
public final class F3Slide {
    /** The slide duration at speed 1, in nanoseconds. */
    public static final long BASE_NANOS = 250_000_000L;

    /** When the current slide-in started, or -1 before its first frame. */
    private long start = -1L;

    /** Clears the slide, so the next progress call starts a new slide-in. */
    public void reset() {
        start = -1L;
    }

    /**
     * @param animate Whether the settings want the slide at all.
     * @param speed The speed factor, the duration being the base divided by it.
     * @param nowNanos The current time in nanoseconds.
     * @return The progress, 0 at the offscreen position and 1 fully in.
     */
    public float progress(boolean animate, double speed, long nowNanos) {
        // When the slide is off, the start is left untouched.
        if (!animate || speed <= 0.0)
            return 1.0F;
        // The start is taken on the first call after a reset, so the slide is timed from the first
        // drawn frame, not from the reset.
        if (start < 0L)
            start = nowNanos;
        // Speed 2 gives a 125 ms slide; 62.5 ms in, the fraction is 0.5 and the progress is 1 -
        // 0.125 = 0.875.
        double translation = (nowNanos - start) / (BASE_NANOS / speed);
        if (translation >= 1.0)
            return 1.0F;
        // Ease-out cubic, with the elapsed fraction clamped at zero.
        double clamped = Math.max(0.0, translation);
        double rest = 1.0 - clamped;
        return (float) (1.0 - rest * rest * rest);
    }
}
