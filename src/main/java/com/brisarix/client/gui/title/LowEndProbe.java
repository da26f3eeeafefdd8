package com.brisarix.client.gui.title;

/**
 * Asks one question while the menu warms up: is the scene too slow to render smoothly?
 *
 * <p>Judged by the average time spent rendering the scene, not by frame rate. A few windows in a
 * row rather than one, so a single load spike cannot decide it.</p>
 */
final class LowEndProbe {

    /** Seconds discarded at the start before anything is measured. */
    static final float WARMUP_SECONDS = 4.0f;
    /** Length of one measuring window in seconds. */
    static final float WINDOW_SECONDS = 4.0f;
    /** This many slow windows in a row is the verdict. */
    static final int SLOW_WINDOWS = 2;
    /** Average scene time per sample, in nanoseconds, above which a window counts as slow. */
    static final double SLOW_NANOS = 14_000_000.0;
    /** A window is only judged once it holds at least this many samples. */
    static final int MIN_SAMPLES = 20;

    private float warmup = WARMUP_SECONDS;
    private float window;
    private long nanos;
    private int samples;
    private int slowWindows;

    /** Advances the clock by one frame; returns true once enough windows in a row were slow. */
    boolean frame(final float seconds) {
        if (warmup > 0.0f) {
            warmup -= seconds;
            return false;
        }
        window += seconds;
        // A window is judged only once both 4 s and 20 samples are reached; with few samples it
        // keeps growing until the 20th arrives.
        if (window < WINDOW_SECONDS || samples < MIN_SAMPLES) {
            return false;
        }
        // For example, 25 samples totalling 400 ms average 16 ms, over the 14 ms line, so the
        // window is slow. A fast window resets the run to zero.
        slowWindows = (double) nanos / samples > SLOW_NANOS ? slowWindows + 1 : 0;
        restart();
        // This keeps returning true for every further slow window after the verdict.
        return slowWindows >= SLOW_WINDOWS;
    }

    /** Adds one timed scene render; ignored during the warm-up. */
    void sample(final long sceneNanos) {
        // Samples during warm-up are dropped so that loading cost is not counted.
        if (warmup <= 0.0f) {
            nanos += sceneNanos;
            samples++;
        }
    }

    /** Empties the current window. */
    void restart() {
        window = 0.0f;
        nanos = 0L;
        samples = 0;
    }
}
