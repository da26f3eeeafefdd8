package com.brisarix.client.store;

/**
 * Turns an accumulated vertical scroll into rail steps. One notch advances once, immediately; a
 * smooth trackpad delta still works but must itself overcome a one-notch threshold, after which a
 * short settle stops one flick from advancing two rows.
 */
final class LaneWheel {
    /** One wheel notch. */
    static final double NOTCH = 1.0;

    /** Quiet after a smooth-scroll step, so one flick cannot advance two rows. */
    static final long REST = 200_000_000L;

    /**
     * -1 makes the first call reset the wheel state for whatever row it reports.
     */
    private int row = -1;
    private double sum;
    private long restUntil;

    /** The step this much scroll should cause, or 0. A ±1 result is ALWAYS a move. */
    int scroll(int row, double forward, long now) {
        if (row != this.row) { // A new row starts with an empty wheel and no inherited quiet.
            this.row = row;
            sum = 0;
            restUntil = 0;
        }
        if (Math.abs(forward) >= NOTCH) {
            // A real notch is authoritative, even when another device left the smoothed sum non-empty.
            sum = 0;
            return forward > 0 ? 1 : -1;
        }
        // The quiet applies only to smooth deltas. A full notch above already returned regardless
        // of it.
        if (now < restUntil) return 0;
        // A reversal discards the sum built in the other direction, so opposing deltas never
        // cancel toward a step.
        if (Math.signum(forward) != Math.signum(sum)) sum = 0;
        sum += forward;
        if (Math.abs(sum) < NOTCH) return 0;
        int step = sum > 0 ? 1 : -1;
        sum = 0;
        // The quiet uses the same time units as now.
        restUntil = now + REST;
        return step;
    }
}
