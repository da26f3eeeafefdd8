/*
 * Moves a 0..1 progress toward an on or off target at a rate set by the duration, and reports it
 * through a smoothstep curve. The caller drives it by calling update with the wanted state each
 * frame. A static helper gives a separate cosine pulse that depends only on the clock.
 */
package com.brisarix.client.gui.component;

/** Eased 0..1 transition that moves toward an on/off target over a fixed duration. */
public final class EasedValue {

    private static final long PULSE_PERIOD_NANOS = 900_000_000L;

    private final long durationNanos;
    private float progress;
    private long lastNanos;
    private boolean started;

    public EasedValue(long durationMillis, boolean initiallyTarget) {
        // A negative duration clamps to 0, which makes every change instant.
        this.durationNanos = Math.max(0L, durationMillis) * 1_000_000L;
        this.progress = initiallyTarget ? 1f : 0f;
    }

    public float update(boolean target) {
        return update(target, System.nanoTime());
    }

    public float update(boolean target, long nowNanos) {
        float targetProgress = target ? 1f : 0f;
        // The first call and any call already at the target only resync the clock, so idle time is
        // not counted as progress once the target flips.
        if (!started || progress == targetProgress) {
            started = true;
            lastNanos = nowNanos;
            return value();
        }

        // The step is elapsed time over duration; for example, 100 ms elapsed with a 200 ms
        // duration adds 0.5. A zero duration jumps straight to the end.
        float step = durationNanos == 0L
                ? 1f
                : (float) Math.max(0L, nowNanos - lastNanos) / durationNanos;
        progress = target ? Math.min(1f, progress + step) : Math.max(0f, progress - step);
        lastNanos = nowNanos;
        return value();
    }

    /** Smoothstep: cubic ease-in-out. Successive clock samples never overshoot the state's end. */
    public float value() {
        return progress * progress * (3f - 2f * progress);
    }

    public static float pulse(long nowNanos) {
        // floorMod keeps the phase in 0..1 even for negative times. The output rises from 0 to 1
        // at mid-period and falls back over each 0.9 s.
        double phase = Math.floorMod(nowNanos, PULSE_PERIOD_NANOS) / (double) PULSE_PERIOD_NANOS;
        return (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
    }
}
