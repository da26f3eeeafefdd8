package com.brisarix.client.cosmetics.cape.texture;

/**
 * Damage animation timeline: an initial intact hold of {@code firstIntact},
 * then an endless loop of strike -> burning -> healing -> intact hold.
 */
public record CapeDamageCycle(double firstIntact, double strike, double burning, double healing, double hold) {

    public enum Phase { INTACT, STRIKE, BURNING, HEALING }

    /** Length of one loop, excluding the leading intact hold. */
    public double period() {
        return strike + burning + healing + hold;
    }

    /** Time into the repeating loop, or a negative value before the first strike. */
    private double loopTime(double sinceStrike) {
        // Before the first strike the loop time is negative, counting up toward zero.
        if (sinceStrike < firstIntact) return sinceStrike - firstIntact;
        double period = period();
        // With all durations zero the loop time is pinned at 0, and phase() reports INTACT.
        return period <= 0.0 ? 0.0 : (sinceStrike - firstIntact) % period;
    }

    public Phase phase(double sinceStrike) {
        double t = loopTime(sinceStrike);
        if (t < 0.0) return Phase.INTACT;
        if (t < strike) return Phase.STRIKE;
        if (t < strike + burning) return Phase.BURNING;
        if (t < strike + burning + healing) return Phase.HEALING;
        return Phase.INTACT;
    }

    /** 0..1 within the current phase. */
    public float progress(double sinceStrike) {
        double t = loopTime(sinceStrike);
        // Before the first strike, progress runs through the leading hold. The max() guards
        // against dividing by a zero-length phase.
        if (t < 0.0) return (float) (sinceStrike / Math.max(1.0e-6, firstIntact));
        if (t < strike) return (float) (t / Math.max(1.0e-6, strike));
        t -= strike;
        if (t < burning) return (float) (t / Math.max(1.0e-6, burning));
        t -= burning;
        if (t < healing) return (float) (t / Math.max(1.0e-6, healing));
        t -= healing;
        return (float) (t / Math.max(1.0e-6, hold));
    }

    /** Time since the latest strike began, or -1 before the first strike. */
    public double sinceStrike(double time) {
        double t = loopTime(time);
        return t < 0.0 ? -1.0 : t;
    }

    /**
     * True when time moved forward from {@code prev} to {@code now} and
     * crossed into a later loop, i.e. a new strike began in between.
     */
    public boolean strikeBegan(double prev, double now) {
        // Take firstIntact 1 and period 4. Moving from 4.5 (loop 0) to 5.5 (loop 1) starts a
        // strike. Moving from 0.5 (index -1) to 1.2 (loop 0) also counts.
        return now > prev
            && loopIndex(now) > loopIndex(prev);
    }

    private long loopIndex(double time) {
        double period = period();
        if (time < firstIntact || period <= 0.0) return -1; // before the first strike, or no loop
        return (long) Math.floor((time - firstIntact) / period);
    }
}
