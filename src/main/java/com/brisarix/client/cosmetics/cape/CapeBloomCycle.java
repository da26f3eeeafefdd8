/*
 * Splits a repeating timeline into bloom, hover, collapse and dormant phases and reports where a
 * given elapsed time falls. cycleTime shifts time by firstBloomSeconds and wraps it into one
 * period. state and stateTime both derive from cycleTime, giving the phase and the time since that
 * phase began. The remaining fields are tuning values for the motion code to read.
 */
package com.brisarix.client.cosmetics.cape;

/** Repeating bloom pacing for cape features. */
public record CapeBloomCycle(
    float dormantSeconds,
    float bloomSeconds,
    float hoverSeconds,
    float collapseSeconds,
    float firstBloomSeconds,
    float staggerSeconds,
    float floatPixels,
    float driftDegrees,
    float breathePeriodSeconds,
    float flashSeconds
)
{

    public static final CapeBloomCycle GLORY_TO_HANUMAN = new CapeBloomCycle(
        2.0F,
        1.5F,
        5.0F,
        1.5F,
        1.0F,
        0.3F,
        0.4F,
        0.8F,
        2.5F,
        0.35F
    );

    public CapeBloomCycle
    {
        // The negated comparisons also reject NaN in bloom, collapse, hover or stagger. Bloom and
        // collapse must both exceed a non-negative stagger, so with finite values the period is
        // positive and the modulo in cycleTime never divides by zero.
        if (
            !(bloomSeconds > staggerSeconds) ||
            !(collapseSeconds > staggerSeconds) ||
            staggerSeconds < 0.0F ||
            !(hoverSeconds > 0.0F) ||
            dormantSeconds < 0.0F
        )
        {
            throw new IllegalArgumentException("Invalid bloom cycle timing");
        }
    }

    public float periodSeconds()
    {
        return this.dormantSeconds + this.bloomSeconds + this.hoverSeconds + this.collapseSeconds;
    }

    public double cycleTime(double elapsedSeconds)
    {
        double period = this.periodSeconds();
        double cycleTime =
            (elapsedSeconds - this.firstBloomSeconds) % period;
        // For GLORY_TO_HANUMAN (period 10, first bloom 1), elapsed 0 gives -1 % 10 = -1, shifted
        // to 9, which is DORMANT; elapsed 1 gives 0, the start of a bloom.
        return cycleTime < 0.0 ? cycleTime + period : cycleTime;
    }

    public State state(double elapsedSeconds)
    {
        double cycleTime = this.cycleTime(elapsedSeconds);
        // Phases run bloom, hover, collapse, then dormant, so the dormant gap sits at the end of
        // each period.
        if (cycleTime < this.bloomSeconds)
            return State.BLOOMING;
        if (cycleTime < this.bloomSeconds + this.hoverSeconds)
            return State.HOVERING;
        return cycleTime < this.bloomSeconds + this.hoverSeconds + this.collapseSeconds
            ? State.COLLAPSING
            : State.DORMANT;
    }

    public double stateTime(double elapsedSeconds)
    {
        double cycleTime = this.cycleTime(elapsedSeconds);
        if (cycleTime < this.bloomSeconds)
            return cycleTime;
        // Subtracts each earlier phase's length in turn; elapsed 4 in the example above is cycle
        // time 3, which is HOVERING with a state time of 1.5.
        cycleTime -= this.bloomSeconds;
        if (cycleTime < this.hoverSeconds)
            return cycleTime;
        cycleTime -= this.hoverSeconds;
        return cycleTime < this.collapseSeconds
            ? cycleTime
            : cycleTime - this.collapseSeconds;
    }

    public enum State
    {
        DORMANT,
        BLOOMING,
        HOVERING,
        COLLAPSING
    }

}
