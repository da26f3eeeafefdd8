package com.brisarix.client.cosmetics.cape;

import java.util.List;
import java.util.Locale;

/**
 * The particle layer of a cape: emitters placed on the spine, the head, the hem or a point, and a
 * velocity field the particles drift in. Particle values come from {@link #hash01}, a pure function
 * of its inputs.
 */
public record CapeSmokeLayer(CapeSpine spine, String name,
        double period, int seed, double fieldScale, double fieldSpeed, double fieldStrength,
        List<Emitter> emitters, float aspect, CapeOutline hem) {

    /** Atlas grid edge; an emitter's cells index a {@code GRID x GRID} atlas. */
    public static final int GRID = 4;
    /** Hard cap on emitters per layer. */
    public static final int MAX_EMITTERS = 8;
    /** Largest seed. */
    public static final int MAX_SEED = 0xFFFF;
    /** Ceiling for the live particles a layer's emitters may ask for ({@code rate * life1}). */
    public static final double MAX_LAYER_BUDGET = 320;
    /** Ceiling for the live particles across all of a cape's smoke layers. */
    public static final double MAX_CAPE_BUDGET = 480;
    /**
     * Particles per second, per emitter.
     */
    public static final double MAX_RATE = 80;
    /**
     * Particle life bounds, seconds.
     */
    public static final double MIN_LIFE = 0.1;
    public static final double MAX_LIFE = 5;
    /**
     * Particle size bounds, world px.
     */
    public static final double MIN_SIZE = 0.05;
    public static final double MAX_SIZE = 8;
    /** Key cap for an emitter's {@code envelope}. */
    public static final int MAX_ENVELOPE_KEYS = 64;
    /** Distance in blocks up to which detail is full. */
    public static final double FULL_DETAIL_BLOCKS = 12;
    /** Distance in blocks from which detail is {@link #LOW_DETAIL}. */
    public static final double LOW_DETAIL_BLOCKS = 40;
    /**
     * Detail level held from LOW_DETAIL_BLOCKS outward.
     */
    public static final double LOW_DETAIL = 0.25;
    /** Width of the fade band below the LOD edge, used by {@link #lodFade}. */
    public static final double LOD_FADE = 0.08;
    /** LOD edge per unit of detail, used by {@link #lodFade}. */
    public static final double LOD_EDGE = 1.08;

    /** Two octaves of the field: {scale factor, rotation, rate, phase, weight}. */
    private static final double[][] OCTAVES = {{1.0, 0.37, 1.0, 0.0, 1.0}, {0.47, 1.21, 1.7, 2.1, 0.5}};
    /** Cosine/sine of each octave's rotation, computed once. */
    private static final double[] OCTAVE_COS = {Math.cos(OCTAVES[0][1]), Math.cos(OCTAVES[1][1])};
    private static final double[] OCTAVE_SIN = {Math.sin(OCTAVES[0][1]), Math.sin(OCTAVES[1][1])};

    public CapeSmokeLayer {
        // List.copyOf returns an unmodifiable list and throws NullPointerException on a null list
        // or a null emitter.
        emitters = List.copyOf(emitters);
    }

    /**
     * One particle emitter. {@code size0}/{@code size1} are world pixels; {@code alpha} scales
     * every particle's opacity; {@code envelope} is an optional looping rate curve (see
     * {@link #envelopeError}).
     */
    public record Emitter(Source from, double range0, double range1, double across0, double across1,
            double offsetX, double offsetY, double rate, double[] envelope,
            double life0, double life1, double size0, double size1,
            double grow, double alpha, double fadeIn, double fadeOut,
            double red, double green, double blue, int firstCell, int cells,
            double inherit, double attach, double release,
            double speed0, double speed1, double direction, double spread,
            double buoyancy, double drag, double swirl, double stretch, double spin) {

        /**
         * The live-particle count this emitter asks for at full rate (rate times the longest life).
         */
        public double budget() {
            // At the caps a single emitter asks for 80 * 5 = 400, which alone exceeds
            // MAX_LAYER_BUDGET.
            return rate * life1;
        }

        /**
         * Whether the emitter is placed on the spine ({@link Source#SPINE} or {@link Source#HEAD}).
         */
        public boolean onSpine() {
            return from == Source.SPINE || from == Source.HEAD;
        }
    }

    /** Where an emitter is placed. */
    public enum Source { SPINE, HEAD, HEM, POINT }

    /** Total live budget the layer's emitters ask for (&Sigma; rate * life1). */
    public double budget() {
        double total = 0;
        for (Emitter e : emitters) {
            total += e.budget();
        }
        return total;
    }

    /**
     * The detail level for a squared distance in blocks: 1 up to {@link #FULL_DETAIL_BLOCKS},
     * falling linearly to {@link #LOW_DETAIL} at {@link #LOW_DETAIL_BLOCKS}.
     */
    public static float detailAt(double distanceSq) {
        double d = Math.sqrt(distanceSq);
        // Negated so that a NaN distance also gets full detail. Example: 26 blocks (distanceSq
        // 676) gives 1 - 0.75 * 14 / 28 = 0.625.
        if (!(d > FULL_DETAIL_BLOCKS)) {
            return 1f;
        }
        if (d >= LOW_DETAIL_BLOCKS) {
            return (float) LOW_DETAIL;
        }
        return (float) (1.0 - (1.0 - LOW_DETAIL) * (d - FULL_DETAIL_BLOCKS)
                / (LOW_DETAIL_BLOCKS - FULL_DETAIL_BLOCKS));
    }

    /**
     * Fade factor for {@code h} against the edge {@code detail * LOD_EDGE}: 0 at or past the edge,
     * rising to 1 over {@link #LOD_FADE} below it.
     */
    public static double lodFade(double h, double detail) {
        // Example: detail 0.5 puts the edge at 0.54. Then h = 0.5 gives 0.5, and any h at or below
        // 0.46 gives 1.
        double edge = detail * LOD_EDGE;
        if (h >= edge) {
            return 0.0;
        }
        return Math.min(1.0, (edge - h) / LOD_FADE);
    }

    /** @return {@code null} when valid, else a human message. */
    public String validationError() {
        // Each check is negated so NaN fails it. A positive period also keeps loop's modulo
        // defined.
        if (!(period >= 0.5 && period <= 120)) {
            return "period must be 0.5..120.0 seconds";
        }
        if (!(seed >= 0 && seed <= MAX_SEED)) {
            return "seed must be a whole number 0..65535";
        }
        if (!(fieldScale >= 1 && fieldScale <= 32) || !(fieldSpeed >= 0 && fieldSpeed <= 2)
                || !(fieldStrength >= 0 && fieldStrength <= 8)) {
            return "field must be { scale 1..32, speed 0..2, strength 0..8 }";
        }
        if (emitters.isEmpty() || emitters.size() > MAX_EMITTERS) {
            return "emitters must hold 1..8 emitters";
        }
        for (int i = 0; i < emitters.size(); i++) {
            String e = emitterError(emitters.get(i));
            if (e != null) {
                return "emitters[" + i + "]: " + e;
            }
        }
        // Runs only after every emitter has passed, so the rate and life1 values summed here are
        // finite and bounded.
        if (budget() > MAX_LAYER_BUDGET) {
            return "emitters ask for " + Math.round(budget()) + " live particles (rate * life[1]); "
                    + "at most " + (int) MAX_LAYER_BUDGET + " per layer";
        }
        return null;
    }

    private String emitterError(Emitter e) {
        if (e.from() == null) {
            return "from must be spine, head, hem or point";
        }
        // HEAD counts as on the spine, so this check also guarantees a non-null spine for the
        // head-track check that follows.
        if ((e.onSpine() && spine == null)) {
            return "a " + e.from().name().toLowerCase(Locale.ROOT)
                    + " emitter needs the layer's ref (a spine)";
        }
        if (e.from() == Source.HEAD && spine.headTrack() < 0) {
            return "a head emitter needs a \"head\" track on the spine";
        }
        // A hem emitter's range runs 0..10; every other source's 0..1.
        double rangeMax = (e.from() == Source.HEM) ? 10.0 : 1.0;
        if (!(e.range0() >= 0 && e.range0() <= e.range1() && e.range1() <= rangeMax)) {
            return "range must be [lo, hi] within 0.." + rangeMax;
        }
        if (!(Math.abs(e.across0()) <= 8) || !(Math.abs(e.across1()) <= 8)) {
            return "across must be [c0, c1] with each within +-8 world pixels";
        }
        // A point emitter's offset is a position 0..10 by 0..24; the others' a signed shift within +-16.
        boolean offOk = e.from() == Source.POINT
                ? (e.offsetX() >= 0 && e.offsetX() <= 10 && e.offsetY() >= 0 && e.offsetY() <= 24)
                : (Math.abs(e.offsetX()) <= 16 && Math.abs(e.offsetY()) <= 16);
        if (!offOk) {
            return "offset is out of range";
        }
        if (!(e.rate() >= 0 && e.rate() <= MAX_RATE)) {
            return "rate must be 0..80.0 per second";
        }
        String env = envelopeError(e.envelope(), period);
        if (env != null) {
            return env;
        }
        if (!(e.life0() >= MIN_LIFE && e.life0() <= e.life1() && e.life1() <= MAX_LIFE)) {
            return "life must be [l0, l1] seconds, 0.1 <= l0 <= l1 <= 5.0";
        }
        if (!(e.size0() >= MIN_SIZE && e.size0() <= e.size1() && e.size1() <= MAX_SIZE)) {
            return "size must be [z0, z1] world pixels, 0.05 <= z0 <= z1 <= 8.0";
        }
        if (!(e.grow() >= 0.2 && e.grow() <= 4) || !(e.alpha() >= 0 && e.alpha() <= 1)) {
            return "grow must be 0.2..4 and alpha 0..1";
        }
        // Both shares must be non-negative and fit within one life: 0.3 in and 0.7 out pass, while
        // 0.6 and 0.6 fail.
        if (!(e.fadeIn() >= 0 && e.fadeOut() >= 0) || e.fadeIn() + e.fadeOut() > 1) {
            return "fade must be [in, out] shares of the life, each 0..1, adding up to at most 1";
        }
        if (!(e.red() >= 0 && e.red() <= 1) || !(e.green() >= 0 && e.green() <= 1)
                || !(e.blue() >= 0 && e.blue() <= 1)) {
            return "color must be \"#rrggbb\"";
        }
        // 16 is GRID * GRID cells. Example: first 12 with count 4 fits; first 13 with count 4 does
        // not.
        if (e.firstCell() < 0 || e.cells() < 1 || e.firstCell() + e.cells() > 16) {
            return "cells must be [first, count] with first 0..15, count 1..16 and "
                    + "first + count <= 16";
        }
        if (!(e.inherit() >= 0 && e.inherit() <= 1.5) || !(e.attach() >= 0 && e.attach() <= 1)
                || !(e.release() >= 0.05 && e.release() <= 5)) {
            return "inherit must be 0..1.5, attach 0..1 and release 0.05..5 seconds";
        }
        if (!(e.speed0() >= 0 && e.speed0() <= e.speed1() && e.speed1() <= 8)) {
            return "speed must be [v0, v1] world px/s, 0 <= v0 <= v1 <= 8";
        }
        if (!(Math.abs(e.direction()) <= 360) || !(e.spread() >= 0 && e.spread() <= 180)) {
            return "direction must be [-360..360 degrees, spread 0..180]";
        }
        if (!(Math.abs(e.buoyancy()) <= 4) || !(e.drag() >= 0 && e.drag() <= 8)
                || !(e.swirl() >= 0 && e.swirl() <= 4) || !(e.stretch() >= 0 && e.stretch() <= 3)
                || !(e.spin() >= 0 && e.spin() <= 4)) {
            return "buoyancy must be -4..4, drag 0..8, swirl 0..4, stretch 0..3 and spin 0..4";
        }
        return null;
    }

    /**
     * Validates an {@code envelope} curve &mdash; {@code null} means constant {@code 1}. Otherwise
     * it is {@code [t, v, t, v, ...]}: 2..64 keys whose times in seconds strictly increase within
     * one {@code period}, with each {@code v} in 0..1.
     *
     * <p>{@link #loop} interpolates linearly between the keys and wraps the last key back to the
     * first across the period.</p>
     */
    public static String envelopeError(double[] env, double period) {
        if (env == null) {
            return null;
        }
        // At least 4 values, i.e. 2 keys, so loop always interpolates between two distinct keys.
        if (env.length % 2 != 0 || env.length < 4 || env.length / 2 > MAX_ENVELOPE_KEYS) {
            return "envelope must hold 2..64 [seconds, 0..1] keys";
        }
        // Starting below 0 lets the first key take any time from 0 up. Each later key must be
        // strictly later than the one before.
        double last = -1;
        for (int i = 0; i < env.length; i += 2) {
            // Times stay below period, so the wrap from the last key to key 0 + period always
            // spans a positive gap.
            if (!(env[i] >= 0 && env[i] < period) || env[i] <= last) {
                return "envelope key times must increase within 0..period (key " + (i / 2) + ")";
            }
            last = env[i];
            if (!(env[i + 1] >= 0 && env[i + 1] <= 1)) {
                return "envelope values must be 0..1 (key " + (i / 2) + ")";
            }
        }
        return null;
    }

    /**
     * The piecewise-linear looping value of an envelope at {@code seconds}. The curve closes across
     * the period (the last key eases into key 0). A {@code null} envelope is constant {@code 1}.
     */
    public static double loop(double[] env, double period, double seconds) {
        // Expects env to have passed envelopeError for this same period. A period of 0 would make
        // the modulo NaN.
        if (env == null) {
            return 1.0;
        }
        int n = env.length / 2;
        // Java's % keeps the sign of the dividend, so negative times are shifted into 0..period.
        double ph = seconds % period;
        if (ph < 0) {
            ph += period;
        }
        int i = -1;
        // Because key times increase, the last key at or before ph wins.
        for (int k = 0; k < n; k++) {
            if (env[2 * k] <= ph) {
                i = k;
            }
        }
        // Before the first key, interpolate from the last key across the wrap. Example: keys at 1
        // s and 3 s, period 4, seconds 0.5. i becomes the 3 s key, ph becomes 4.5, t1 = 1 + 4 = 5
        // and u = 1.5 / 2 = 0.75.
        if (i < 0) {
            i = n - 1;
            ph += period;
        }
        int j = (i + 1) % n;
        double t0 = env[2 * i];
        double t1 = (j == 0) ? env[0] + period : env[2 * j];
        // The 1e-6 floor and the clamp keep u within 0..1 even when two key times nearly coincide.
        double u = Math.max(0, Math.min(1, (ph - t0) / Math.max(1.0e-6, t1 - t0)));
        return env[2 * i + 1] + (env[2 * j + 1] - env[2 * i + 1]) * u;
    }

    /**
     * Deterministic hash &rarr; uniform double in [0, 1). Pure function of
     * {@code (seed, emitter, k, channel)}: the same inputs always yield the same value.
     */
    public static double hash01(int seed, int emitter, long k, int channel) {
        // int arithmetic wraps on overflow. Every constant here and in mix shapes every particle
        // pattern, so changing any one of them reshuffles all particles for a given seed.
        int h = mix(seed * 0x9E3779B1 + emitter * 0x85EBCA77 + channel * 0xC2B2AE3D + 0x27D4EB2F);
        // Both 32-bit halves of k are folded in with one mix round each, so values of k differing
        // only in their high bits still hash differently.
        h = mix(h ^ (int) k);
        h = mix(h ^ (int) (k >>> 32));
        // Masking reads h as unsigned, 0..2^32-1. Dividing by 2^32 keeps 1 out of range: h = -1
        // gives 4294967295 / 4294967296.
        return (h & 0xFFFFFFFFL) / 4294967296.0;
    }

    private static int mix(int x) {
        // Xor-shifts alternate with multiplies by odd constants. Each step is invertible mod 2^32,
        // so distinct inputs give distinct outputs.
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }

    // -------------------------------------------------------------- the field

    /**
     * Evaluates a divergence-free velocity field at {@code (x, y)} and time {@code t}, writing
     * {@code {vx, vy}} into {@code out}. Each octave is the curl of a sinusoidal stream function in
     * a frame rotated by that octave's angle.
     */
    public static void field(double x, double y, double t, double scale, double speed, double[] out) {
        double u = 0, v = 0;
        for (int o = 0; o < OCTAVES.length; o++) {
            double[] p = OCTAVES[o];
            // Angular wavenumber: octave 0 repeats every scale world units and octave 1 every 0.47
            // * scale. A scale of 8 gives 8 and 3.76.
            double k = 2 * Math.PI / (scale * p[0]);
            double cb = OCTAVE_COS[o], sb = OCTAVE_SIN[o];
            // Rotates the position into the octave's frame. The velocity is rotated back by the
            // same angle when summed below.
            double rx = x * cb + y * sb, ry = -x * sb + y * cb;
            double spd = p[2];
            // The pattern drifts forward in x phase at speed * rate and backward in y phase at 0.8
            // of that. A speed of 0 freezes it.
            double px = k * rx + speed * spd * t;
            double py = k * ry - 0.8 * speed * spd * t + p[3];
            // Curl of the octave's potential f = sin(px)sin(py): vx = df/dpy, vy = -df/dpx.
            double rvx = Math.sin(px) * Math.cos(py);
            double rvy = -Math.cos(px) * Math.sin(py);
            // Rotating back keeps each octave divergence-free. Derivatives are taken in phase
            // rather than position, so an octave's speed is at most its weight and |(u, v)| is at
            // most 1.5.
            u += p[4] * (rvx * cb - rvy * sb);
            v += p[4] * (rvx * sb + rvy * cb);
        }
        // out needs at least two slots, and it is overwritten rather than added to.
        out[0] = u;
        out[1] = v;
    }

}
