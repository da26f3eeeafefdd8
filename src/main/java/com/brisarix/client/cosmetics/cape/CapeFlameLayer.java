package com.brisarix.client.cosmetics.cape;

import java.util.List;

/**
 * A flame layer: tapered ribbons rooted on the cape face, each a strip of quads whose motion is
 * driven by seeded harmonic noise on a looping clock.
 */
public record CapeFlameLayer(
        int seed,
        /** Seconds per loop of the noise clock. */
        double period,
        /** Noise cycles per period (1..4). */
        int speed,
        /** Strip quads per ribbon (4..24). */
        int segments,
        List<Ribbon> ribbons,
        /** The owning cape's face width/height. */
        float aspect
) {

    /** Validation limits. */
    public static final int MAX_RIBBONS = 16;
    /**
     * The seed range is 0..65535.
     */
    public static final int MAX_SEED = 65_535;
    /**
     * CapeDefinition checks this limit against the sum over all flame layers on a cape. A single
     * layer at its own limits draws 16 × 24 = 384 quads, so two such layers exceed it.
     */
    public static final int MAX_CAPE_QUADS = 512;
    public static final double MIN_PERIOD = 1.0;
    public static final double MAX_PERIOD = 120.0;
    public static final double DEFAULT_PERIOD = 15.0;
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 4;
    public static final int MIN_SEGMENTS = 4;
    public static final int MAX_SEGMENTS = 24;
    public static final int DEFAULT_SEGMENTS = 16;

    /** Ribbon limits: roots in face pixels, sizes in world pixels. */
    public static final double MIN_ROOT_X = -2;
    public static final double MAX_ROOT_X = 12;
    public static final double MAX_ROOT_Y = 16;
    public static final double MIN_LENGTH = 0.1;
    public static final double MAX_LENGTH = 16;
    public static final double MIN_WIDTH = 0.02;
    public static final double MAX_WIDTH = 8;
    /** Angle limits in degrees. */
    public static final double MAX_ANGLE = 180;
    public static final double MAX_SWAY = 120;
    public static final double MAX_CURL = 360;
    /** Motion limits; lag in seconds. */
    public static final double MAX_STRETCH = 0.5;
    public static final double MAX_BREATHE = 0.8;
    public static final double MAX_LAG = 8;

    /** Noise channels, and the number of seeded phases per ribbon (three harmonics each). */
    public static final int SWAY = 0, CURL = 1, STRETCH = 2, BREATHE = 3;
    /**
     * Four channels × three harmonics = 12. The array passed to phases() must hold at least this
     * many values.
     */
    public static final int PHASES = 4 * 3;

    /** Default [s, w] profile keys along a ribbon. */
    public static final float[] DEFAULT_PROFILE = {
            0.00f, 0.55f,
            0.20f, 1.00f,
            0.50f, 0.85f,
            0.80f, 0.45f,
            1.00f, 0.08f,
    };

    /** Three weighted harmonics of the channel clock, each with its own seeded phase. */
    private static final int[] HARMONICS = {1, 2, 3};
    /**
     * NORM is the sum of the weights, 1.0 + 0.55 + 0.3, so the normalized noise stays within [-1,
     * 1].
     */
    private static final double[] WEIGHTS = {1.0, 0.55, 0.3};
    private static final double NORM = 1.85;

    /**
     * List.copyOf throws on a null list or element, so ribbons() is never null and validationError
     * can call isEmpty directly.
     */
    public CapeFlameLayer {
        // Defensive copy.
        ribbons = List.copyOf(ribbons);
    }

    /**
     * One ribbon: its root, size, angle, motion amounts, colour, width profile and sprite crop.
     */
    public record Ribbon(
            double rootX,
            double rootY,
            double length,
            double width,
            double angle,
            double sway,
            double curl,
            double stretch,
            double breathe,
            double lag,
            double phase,
            double red,
            double green,
            double blue,
            double alpha,
            float[] profile,
            double[] sprite
    ) {

        /** The profile's value at arc parameter {@code s}. */
        public double profileAt(double s) {
            return CapeSpineLayer.along(profile, s, 1);
        }
    }

    /** Quads this layer draws: segments per ribbon. */
    public int quadCount() {
        return ribbons.size() * segments;
    }

    /** The noise clock, wrapped to {@code [0, period)}. */
    public double tau(double tSeconds) {
        // Java's % keeps the sign of the dividend, so a negative time leaves a negative remainder.
        // Adding one period wraps it: -3 s with period 15 gives 12.
        double tau = tSeconds % period;
        return tau < 0 ? tau + period : tau;
    }

    /**
     * Writes the ribbon's seeded phases into {@code out}, channel-major: the three harmonics of
     * each of the four channels, {@link #PHASES} values in all.
     */
    public void phases(int ribbon, double[] out) {
        // Values are stored at index channel * 3 + harmonic; CURL's third harmonic lands at 1 * 3
        // + 2 = 5.
        for (int c = 0; c < 4; c++)
            for (int k = 0; k < HARMONICS.length; k++)
                out[c * HARMONICS.length + k] = CapeSmokeLayer.hash01(seed, ribbon, k, c);
    }

    /**
     * One noise channel: the seeded, weighted harmonic sum, in {@code [-1, 1]}.
     */
    public static double noise(int seed, int ribbon, int channel,
                               double phase, int speed, double period, double tau) {
        return noise(CapeSmokeLayer.hash01(seed, ribbon, 0L, channel),
                CapeSmokeLayer.hash01(seed, ribbon, 1L, channel),
                CapeSmokeLayer.hash01(seed, ribbon, 2L, channel), phase, speed, period, tau);
    }

    /** The precomputed-phase sibling of {@link #noise(int, int, int, double, int, double, double)};
     *  identical math. */
    static double noise(double h0, double h1, double h2,
                        double phase, int speed, double period, double tau) {
        // Harmonic k completes speed * k whole cycles per period, for example six for the third
        // harmonic at speed 2. Every term therefore returns to its start when tau reaches period,
        // so the loop has no seam.
        double v = WEIGHTS[0] * Math.sin(2 * Math.PI * (speed * HARMONICS[0] * tau / period + h0 + phase));
        v += WEIGHTS[1] * Math.sin(2 * Math.PI * (speed * HARMONICS[1] * tau / period + h1 + phase));
        v += WEIGHTS[2] * Math.sin(2 * Math.PI * (speed * HARMONICS[2] * tau / period + h2 + phase));
        return v / NORM;
    }

    /** Null when the layer is valid; otherwise the first violation. */
    public String validationError() {
        if (seed < 0 || seed > MAX_SEED)
            return "seed must be a whole number 0.." + MAX_SEED;
        if (!in(period, MIN_PERIOD, MAX_PERIOD))
            return "period must be " + MIN_PERIOD + ".." + MAX_PERIOD + " seconds";
        if (speed < MIN_SPEED || speed > MAX_SPEED)
            return "speed must be a whole number " + MIN_SPEED
                    + ".." + MAX_SPEED;
        if (segments < 4 || segments > 24)
            return "segments must be a whole number 4..24";
        if (ribbons.isEmpty() || ribbons.size() > MAX_RIBBONS)
            return "ribbons must hold 1.." + MAX_RIBBONS + " ribbons";
        // This rejects zero, negatives, NaN and infinities.
        if (aspect <= 0 || !Float.isFinite(aspect))
            return "the cape's aspect must be positive";
        for (int i = 0; i < ribbons.size(); i++) {
            String reason = ribbonError(ribbons.get(i));
            if (reason != null) return "ribbons[" + i + "]: " + reason;
        }
        return null;
    }

    /** Null when the ribbon is valid; otherwise its first violation. */
    private static String ribbonError(Ribbon r) {
        if (!in(r.rootX, MIN_ROOT_X, MAX_ROOT_X) || !in(r.rootY, 0, MAX_ROOT_Y))
            return "root must be [x, y] face pixels, x " + MIN_ROOT_X + ".." + MAX_ROOT_X
                    + " and y 0.." + MAX_ROOT_Y;
        if (!in(r.length, MIN_LENGTH, MAX_LENGTH) || !in(r.width, MIN_WIDTH, MAX_WIDTH))
            return "length must be " + MIN_LENGTH + ".." + MAX_LENGTH
                    + " and width " + MIN_WIDTH + ".." + MAX_WIDTH + " world pixels";
        if (!in(r.angle, -MAX_ANGLE, MAX_ANGLE) || !in(r.sway, 0, MAX_SWAY)
                || !in(r.curl, 0, MAX_CURL))
            return "angle must be within +-" + MAX_ANGLE + ", sway 0..120.0 and curl 0..360.0 degrees";
        if (!in(r.stretch, 0, MAX_STRETCH) || !in(r.breathe, 0, MAX_BREATHE)
                || !in(r.lag, 0, MAX_LAG)
                || !in(r.phase, 0, 1))
            return "stretch must be 0..0.5, breathe 0..0.8, lag 0..8.0 s and phase 0..1";
        if (!in(r.red, 0, 1) || !in(r.green, 0, 1) || !in(r.blue, 0, 1) || !in(r.alpha, 0, 1))
            return "color must be \"#rrggbb\" and alpha 0..1";
        // The profile is a flat list of [s, w] pairs.
        float[] p = r.profile();
        // The keys are [s, w] pairs, so an odd length cannot be split into them.
        if (p == null || p.length % 2 != 0) return "profile must hold [s, w] keys";
        float[][] keys = new float[p.length / 2][];
        for (int i = 0; i < keys.length; i++) keys[i] = new float[] {p[2 * i], p[2 * i + 1]};
        String bad = CapeSpineLayer.alongError("profile", keys, 0, 2);
        if (bad != null) return bad;
        double[] s = r.sprite();
        // The strict inequalities reject an empty crop, and NaN fails every comparison.
        if (s == null || !(s.length == 4 && s[0] >= 0 && s[0] < s[2] && s[2] <= 1
                && s[1] >= 0 && s[1] < s[3] && s[3] <= 1))
            return "sprite must be [u0, v0, u1, v1] with 0 <= u0 < u1 <= 1 and 0 <= v0 < v1 <= 1";
        return null;
    }

    private static boolean in(double v, double lo, double hi) {
        return v >= lo && v <= hi; // false for NaN
    }
}
