/*
 * Turns the shared bloom timeline into per-frame animation values for one cape element, chosen by
 * role. Points flare briefly as a bloom starts, parts open in staggered order, the aura swells and
 * flashes, and echoes give one pulse after the bloom. Each curve reads the cycle's state and
 * stateTime for the given elapsed seconds. open, degrees and offsetY build on progress, and
 * strength dispatches to a role-specific envelope. The hover-only sway, bob, breathing and flash
 * all start from zero.
 */
package com.brisarix.client.cosmetics.cape;

/** Role-specific motion curves for a cape's coordinated bloom. */
public record CapeBloomMotion(
    CapeBloomCycle cycle,
    Role role,
    float delaySeconds,
    float spinDegrees
)
{

    /**
     * Point strength while dormant and at the start of a bloom.
     */
    private static final float POINT_REST = 0.78F;
    /**
     * Length of an echo's single pulse.
     */
    private static final float ECHO_SECONDS = 1.4F;
    /**
     * Aura strength outside the flash and breathing.
     */
    private static final float AURA_BASE = 0.72F;

    /**
     * PART delays are clamped to [0, staggerSeconds], because progress spreads a part's bloom over
     * bloomSeconds - staggerSeconds; a larger delay would leave the part unopened at bloom end.
     * Other roles only drop negative delays. For example, stagger 0.3 with delay 0.5 becomes 0.3.
     */
    public CapeBloomMotion
    {
        delaySeconds = Math.max(
            0.0F,
            role == Role.PART
                ? Math.min(delaySeconds, cycle.staggerSeconds())
                : delaySeconds
        );
    }

    public static CapeBloomMotion part(
        CapeBloomCycle cycle,
        float delaySeconds,
        float spinDegrees
    )
    {
        return new CapeBloomMotion(cycle, Role.PART, delaySeconds, spinDegrees);
    }

    public static CapeBloomMotion aura(CapeBloomCycle cycle, float spinDegrees)
    {
        return new CapeBloomMotion(cycle, Role.AURA, 0.0F, spinDegrees);
    }

    public static CapeBloomMotion point(CapeBloomCycle cycle)
    {
        return new CapeBloomMotion(cycle, Role.POINT, 0.0F, 0.0F);
    }

    public static CapeBloomMotion echo(CapeBloomCycle cycle, float delaySeconds)
    {
        return new CapeBloomMotion(cycle, Role.ECHO, delaySeconds, 0.0F);
    }

    /**
     * Eased opening from 0 to 1; progress 0.5 gives 1 - 0.5^3 = 0.875.
     */
    public float open(double elapsedSeconds)
    {
        return (float) easeOutCubic(this.progress(elapsedSeconds));
    }

    public float scale(double elapsedSeconds)
    {
        return switch (this.role)
        {
            case PART -> this.open(elapsedSeconds);
            case AURA -> 0.35F + 0.65F * this.open(elapsedSeconds);
            case ECHO -> 1.0F;
            case POINT -> this.pointScale(elapsedSeconds);
        };
    }

    public float degrees(double elapsedSeconds)
    {
        if (this.role == Role.POINT || this.role == Role.ECHO)
            return 0.0F;
        // Starts rotated back by spinDegrees when closed and eases to zero as it opens; during
        // hover, a sine sway of driftDegrees adds one full swing per hover.
        double spinout = -this.spinDegrees *
            (1.0D - easeOutQuart(this.progress(elapsedSeconds)));
        return (float) (spinout + hoverWave(
            elapsedSeconds,
            this.cycle.hoverSeconds(),
            this.cycle.driftDegrees(),
            false
        ));
    }

    public float offsetY(double elapsedSeconds)
    {
        if (this.role == Role.POINT || this.role == Role.ECHO)
            return 0.0F;
        // Two bobs per hover, each up to floatPixels, negated so the result runs from 0 to
        // -floatPixels.
        return (float) -hoverWave(
            elapsedSeconds,
            this.cycle.hoverSeconds() / 2.0D,
            this.cycle.floatPixels(),
            true
        );
    }

    public float strength(double elapsedSeconds)
    {
        return switch (this.role)
        {
            case PART -> this.partStrength(elapsedSeconds);
            case AURA -> this.auraStrength(elapsedSeconds);
            case ECHO -> this.echoStrength(elapsedSeconds);
            case POINT -> this.pointStrength(elapsedSeconds);
        };
    }

    private double progress(double elapsedSeconds)
    {
        CapeBloomCycle.State state = this.cycle.state(elapsedSeconds);
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        // Parts bloom over bloomSeconds - staggerSeconds, offset by their delay, so a part with
        // the largest delay reaches 1 exactly at bloom end; other roles use the full bloom length.
        float bloomEndSeconds =
            this.role == Role.PART ? this.cycle.staggerSeconds() : 0.0F;
        return switch (state)
        {
            case DORMANT -> 0.0D;
            case HOVERING -> 1.0D;
            case BLOOMING -> clamp01(
                (stateTime - this.delaySeconds) /
                    (this.cycle.bloomSeconds() - bloomEndSeconds)
            );
            // Collapse reverses the order: a part starts closing at stagger - delay and is shut at
            // collapse - delay. With stagger 0.3 and collapse 1.5, delay 0 closes over 0.3 to 1.5
            // and delay 0.3 closes over 0 to 1.2.
            case COLLAPSING -> 1.0D - clamp01(
                (stateTime - (bloomEndSeconds - this.delaySeconds)) /
                    (this.cycle.collapseSeconds() - bloomEndSeconds)
            );
        };
    }

    private float partStrength(double elapsedSeconds)
    {
        float open = this.open(elapsedSeconds);
        // Fades in over the first 45% of opening and dims by up to 6% with the hover breathing.
        double visible = smoothstep(0.0D, 0.45D, open);
        return (float) (visible * (
            1.0D - 0.06D * this.breath(elapsedSeconds)
        ));
    }

    private float auraStrength(double elapsedSeconds)
    {
        double open = this.open(elapsedSeconds);
        // Both powers give 1 at the start of collapse, but cubing makes the aura dimmer than in
        // bloom at the same openness.
        double envelope =
            this.cycle.state(elapsedSeconds) == CapeBloomCycle.State.COLLAPSING
                ? open * open * open
                : Math.pow(open, 1.5D);
        // Base 0.72, lowered by up to 0.12 by breathing and raised toward 1.0 by the flash;
        // outside hover both terms are 0, so a fully open aura shows 0.72.
        double level = AURA_BASE -
            0.12D * this.breath(elapsedSeconds) +
            (1.0D - AURA_BASE) * this.flash(elapsedSeconds);
        return (float) (envelope * level);
    }

    private float pointStrength(double elapsedSeconds)
    {
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        return (float) switch (this.cycle.state(elapsedSeconds))
        {
            // Dormant starts at 1.0 and settles to POINT_REST over 0.5 s, with two pulses of up to
            // 0.07 across the dormant span; max guards against the zero dormant length that the
            // cycle allows.
            case DORMANT -> POINT_REST +
                (1.0D - POINT_REST) * (
                    1.0D - smoothstep(0.0D, 0.5D, stateTime)
                ) +
                0.07D * raisedCosine(
                    stateTime,
                    Math.max(this.cycle.dormantSeconds(), 0.001D) / 2.0D
                );
            case HOVERING -> 0.0D;
            // Bloom rises from 0.78 to 1 within 0.15 s, then fades out between 0.2 and 0.6 s and
            // stays 0 through hover; collapse climbs from 0 back to 1 over its last 55%, which
            // matches the dormant start.
            case BLOOMING ->
                (POINT_REST + (1.0D - POINT_REST) * smoothstep(0.0D, 0.15D, stateTime)) *
                    (1.0D - smoothstep(0.2D, 0.6D, stateTime));
            case COLLAPSING ->
                smoothstep(
                    0.45D * this.cycle.collapseSeconds(),
                    this.cycle.collapseSeconds(),
                    stateTime
                );
        };
    }

    private float pointScale(double elapsedSeconds)
    {
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        return (float) switch (this.cycle.state(elapsedSeconds))
        {
            // Pulses up to 1.08 while dormant, grows to 1.8 in the first 0.25 s of bloom, holds
            // through hover and shrinks back to 1 over the last 55% of collapse.
            case DORMANT -> 1.0D + 0.08D * raisedCosine(
                stateTime,
                Math.max(this.cycle.dormantSeconds(), 0.001D) / 2.0D
            );
            case HOVERING -> 1.0D + 0.8D;
            case BLOOMING -> 1.0D + 0.8D * smoothstep(0.0D, 0.25D, stateTime);
            case COLLAPSING -> 1.0D + 0.8D * (
                1.0D - smoothstep(
                    0.45D * this.cycle.collapseSeconds(),
                    this.cycle.collapseSeconds(),
                    stateTime
                )
            );
        };
    }

    private float echoStrength(double elapsedSeconds)
    {
        // Time since bloom end minus the delay, taken from cycle time rather than state, so a long
        // delay can carry the pulse past hover. With bloom 1.5 and delay 0.2, the pulse spans
        // cycle time 1.7 to 3.1 and peaks at 1 at 2.4.
        double elapsed =
            this.cycle.cycleTime(elapsedSeconds) -
            this.cycle.bloomSeconds() -
            this.delaySeconds;
        if (!(elapsed >= 0.0D && elapsed < ECHO_SECONDS))
            return 0.0F;
        return (float) (0.5D - 0.5D * Math.cos(
            2.0D * Math.PI * elapsed / ECHO_SECONDS
        ));
    }

    private double flash(double elapsedSeconds)
    {
        if (this.cycle.state(elapsedSeconds) != CapeBloomCycle.State.HOVERING)
            return 0.0D;
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        // A single raised-cosine pulse at the start of hover, peaking at 1 halfway through
        // flashSeconds.
        return stateTime < this.cycle.flashSeconds()
            ? 0.5D - 0.5D * Math.cos(
                2.0D * Math.PI * stateTime / this.cycle.flashSeconds()
            )
            : 0.0D;
    }

    private double breath(double elapsedSeconds)
    {
        if (this.cycle.state(elapsedSeconds) != CapeBloomCycle.State.HOVERING)
            return 0.0D;
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        // Rounds the breath count to a whole number of at least 1, so the breaths fill the hover
        // exactly and end at zero. GLORY_TO_HANUMAN gives 5 / 2.5 = 2 breaths of 2.5 s; 5 / 2 =
        // 2.5 would round to 3 breaths of about 1.67 s.
        double breaths = Math.max(
            1.0D,
            Math.round(
                this.cycle.hoverSeconds() / this.cycle.breathePeriodSeconds()
            )
        );
        return raisedCosine(stateTime, this.cycle.hoverSeconds() / breaths);
    }

    private double hoverWave(
        double elapsedSeconds,
        double periodSeconds,
        double amplitude,
        boolean raisedCosine
    )
    {
        // Zero outside hover or when the amplitude is zero; raisedCosine selects a 0-to-amplitude
        // lift instead of a signed sine.
        if (
            amplitude == 0.0D ||
            this.cycle.state(elapsedSeconds) != CapeBloomCycle.State.HOVERING
        )
        {
            return 0.0D;
        }
        double stateTime = this.cycle.stateTime(elapsedSeconds);
        if (raisedCosine)
            return amplitude * raisedCosine(stateTime, periodSeconds);
        return amplitude * Math.sin(2.0D * Math.PI * stateTime / periodSeconds);
    }

    private static double raisedCosine(double t, double periodSeconds)
    {
        return 0.5D - 0.5D * Math.cos(2.0D * Math.PI * t / periodSeconds);
    }

    private static double easeOutCubic(double t)
    {
        double inverse = 1.0D - t;
        return 1.0D - inverse * inverse * inverse;
    }

    private static double easeOutQuart(double t)
    {
        double inverse = 1.0D - t;
        return 1.0D - inverse * inverse * inverse * inverse;
    }

    private static double smoothstep(double start, double end, double value)
    {
        double t = clamp01((value - start) / (end - start));
        return t * t * (3.0D - 2.0D * t);
    }

    private static double clamp01(double value)
    {
        return value < 0.0D ? 0.0D : Math.min(1.0D, value);
    }

    public enum Role
    {
        POINT,
        PART,
        AURA,
        ECHO
    }

}
