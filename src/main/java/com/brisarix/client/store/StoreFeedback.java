/*
 * Computes how the purchase flash and toast look at a given nanosecond timestamp. It keeps only a
 * start time and two flags, so the caller must pass the same clock to purchased and to every
 * query. Each value comes from elapsed time alone, so frames may ask in any order and as often as
 * they like.
 */
package com.brisarix.client.store;

/**
 * The purchase celebration over time: a green flash that fades at once, and the "unlocked" toast,
 * which rises with a springy pop, holds, then fades, unless a click or Escape skips it first.
 */
public final class StoreFeedback {
    /** The flash fades from FLASH_PEAK to nothing over 0.7 s. */
    private static final long FLASH = 700_000_000L;
    private static final int FLASH_PEAK = 180;

    /** The toast rises over 0.22 s, stays fully up until 3.5 s, then fades over 0.4 s. */
    private static final long RISE = 220_000_000L;
    private static final long HOLD = 3_500_000_000L;
    private static final long FADE = 400_000_000L;

    /** The pop starts at this scale and springs past 1 before settling. */
    private static final double POP_FROM = 0.6;

    /** After 0.8 s the spring's swing is under a thousandth, so the scale is exactly 1 from then. */
    private static final long SETTLE = 800_000_000L;

    /**
     * Stays true after the animations end; by then the timings alone make every query read 0 or 1.
     */
    private boolean celebrating;
    private boolean skipped;
    private long started;

    /** Starts the flash, the toast and the pop. A second purchase starts them again. */
    public void purchased(long nanos) {
        celebrating = true;
        skipped = false;
        started = nanos;
    }

    /** The flash's alpha, 0 to 255. */
    public int flashAlpha(long nanos) {
        long t = elapsed(nanos);
        // Before any purchase, celebrating is false and the flash is 0.
        if (!celebrating || t >= FLASH) return 0;
        // Eases out: halfway through the fade it is down to a quarter, 45.
        double left = 1.0 - (double) t / FLASH;
        return (int) Math.round(FLASH_PEAK * left * left);
    }

    /** How much of the toast shows, 0 to 1. */
    public double toastPresence(long nanos) {
        if (!toast(nanos)) return 0;
        long t = elapsed(nanos);
        if (t < RISE) {
            double rest = 1.0 - (double) t / RISE;
            // Eases out during the rise: at 110 ms rest is 0.5, so presence is 0.75.
            return 1.0 - rest * rest;
        }
        // During the fade, for example at 3.7 s, presence is 1 − 0.2 / 0.4 = 0.5. toast turns
        // false at 3.9 s, before this value could drop below 0.
        return t < HOLD ? 1.0 : 1.0 - (double) (t - HOLD) / FADE;
    }

    /** The toast's scale about its centre: 0.6 at first, a little past 1, then settled at 1. */
    public double pop(long nanos) {
        long t = elapsed(nanos);
        if (!celebrating || t >= SETTLE) return 1.0;
        // A damped spring: the first swing peaks near 0.2 s at about 1.07.
        double seconds = t / 1_000_000_000.0;
        // At t = 0 both exp and cos are 1, which gives 1 − 0.4 = 0.6. A skip does not stop the
        // pop.
        return 1.0 - (1.0 - POP_FROM) * Math.exp(-9 * seconds) * Math.cos(16 * seconds);
    }

    /** Whether the toast is up, fading included. */
    public boolean toast(long nanos) {
        // Past HOLD + FADE, which is 3.9 s, the toast is gone even without a skip.
        return celebrating && !skipped && elapsed(nanos) < HOLD + FADE;
    }

    /**
     * Asks the toast to go away at once. Refused when nothing was celebrated or the toast was
     * already skipped; the screen asks only while {@link #toast} says it is up. The flash is left
     * to finish on its own.
     */
    public boolean skip() {
        if (!celebrating || skipped) return false;
        // Only the next purchased clears this flag again.
        skipped = true;
        return true;
    }

    /** Time since the purchase, never below 0. */
    private long elapsed(long nanos) {
        // A clock reading from before started, such as a stale frame time, counts as 0.
        return Math.max(0L, nanos - started);
    }
}
