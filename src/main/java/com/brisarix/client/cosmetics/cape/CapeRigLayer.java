package com.brisarix.client.cosmetics.cape;

import java.util.List;

/**
 * A rigged layer of a cape: single quads ({@link Part}) and multi-point ribbons ({@link Ribbon})
 * bound to a {@link CapeSpine}.
 */
public record CapeRigLayer(CapeSpine spine, String name,
        List<Part> parts, List<Ribbon> ribbons) {

    /** Hard cap on parts per rig. */
    public static final int MAX_PARTS = 32;
    /** Hard cap on ribbons per rig. */
    public static final int MAX_RIBBONS = 12;
    /** Hard cap on quads a cape can add through its rigs, ribbon segments included. */
    public static final int MAX_CAPE_QUADS = 640;
    /** Floor for a part's width and height, world px. */
    public static final double MIN_SIZE = 0.05;
    /** Ceiling for a part's width and height, world px. */
    public static final double MAX_SIZE = 16.0;
    /** Ceiling for a socket's per-axis offset, world px. */
    public static final double MAX_OFFSET = 16.0;
    /** Ceiling for a part's absolute turn and its rotation gain, in degrees. */
    public static final double MAX_DEGREES = 360.0;
    /** Ceiling for a part's sway amplitude, in degrees. */
    public static final double MAX_SWAY = 60.0;
    /** Floor for a part's sway period, seconds. */
    public static final double MIN_SWAY_PERIOD = 0.25;
    /** Ceiling for a part's sway period, seconds. */
    public static final double MAX_SWAY_PERIOD = 60.0;
    /** Ceiling for a part's {@code lag}, seconds. */
    public static final double MAX_LAG = 1.5;
    /** Ceiling for the magnitude of a head socket's {@code depth}, world px. */
    public static final double MAX_DEPTH = 8.0;
    /** Ceiling for the magnitude of a driver's gain and bias. */
    public static final double MAX_DRIVER = 64.0;

    /** A ribbon rests on this many points at least. */
    public static final int MIN_REST = 2;
    /** A ribbon rests on this many points at most. */
    public static final int MAX_REST = 16;
    /** Ceiling for a rest point's two offsets, world px. */
    public static final double MAX_REST_OFFSET = 24.0;
    /** Ceiling for a ribbon end's width, world px. */
    public static final double MAX_RIBBON_WIDTH = 4.0;
    /** Ceiling for {@code delay}, seconds per point. */
    public static final double MAX_DELAY = 0.25;
    /** Default ribbon delay, seconds per point. */
    public static final double DEFAULT_DELAY = 0.04;
    /** Ceiling for {@code waveAmplitude}, world px. */
    public static final double MAX_WAVE = 4.0;
    /** Floor for {@code wavePeriod}, seconds. */
    public static final double MIN_WAVE_PERIOD = 0.25;
    /** Ceiling for {@code wavePeriod}, seconds. */
    public static final double MAX_WAVE_PERIOD = 60.0;
    /** Floor for {@code waveLength}, points. */
    public static final double MIN_WAVELENGTH = 0.5;
    /** Ceiling for {@code waveLength}, points. */
    public static final double MAX_WAVELENGTH = 64.0;

    /**
     * List.copyOf returns unmodifiable lists and throws NullPointerException on a null list or a
     * null element, so neither list ever holds null.
     */
    public CapeRigLayer {
        parts = List.copyOf(parts);
        ribbons = List.copyOf(ribbons);
    }

    /**
     * Maps a spine track to 0..1: {@code bias + gain * track}, clamped.
     */
    public record Driver(int track, double gain, double bias) {

        /**
         * The clamp comes after scaling, so a driver can overshoot and still read as fully on or
         * off. With bias 0.5, gain 2 and a track value of 0.4, the sum is 1.3 and 1.0 is returned.
         */
        public double at(CapeSpine spine, double seconds) {
            return Math.max(0.0, Math.min(1.0, bias + gain * spine.track(track, seconds)));
        }
    }

    /**
     * A single quad bound to the spine. {@code sprite} is {@code {u0,v0,u1,v1}} in the cape texture,
     * {@code at} a fraction 0..1 of the spine's arc; {@code rotTrack} names a spine track (or -1)
     * that turns the quad by {@code rotGain} degrees on top of {@code degrees}.
     */
    public record Part(double[] sprite, double width, double height, double at, boolean head,
            double offsetA, double offsetB, double pivotX, double pivotY, double degrees,
            int rotTrack, double rotGain, double swayDegrees, double swayPeriod, double swayPhase,
            double lag, double depth, Driver alpha) {}

    /**
     * A multi-point ribbon anchored to the spine at {@code at}.
     *
     * @param sprite {@code {u0,v0,u1,v1}} in the cape texture
     * @param rest {@code {a,b}} pairs: each point's offset from the anchor, world px
     * @param width0 quad width at the root
     * @param width1 quad width at the tip
     * @param delay seconds per point
     * @param waveAmplitude wave amplitude, world px
     * @param wavePeriod seconds per wave period
     * @param waveLength points per wave period
     * @param alpha translucency driver, or {@code null}
     */
    public record Ribbon(double[] sprite, double[] rest, double width0, double width1,
            double at, boolean head,
            double offsetA, double offsetB, double delay,
            double waveAmplitude, double wavePeriod, double waveLength, double depth,
            Driver alpha) {

        /** Number of {@code [a, b]} rest points. */
        public int points() {
            // Needs a non-null rest. An odd length drops the trailing value here, and ribbonError
            // rejects odd lengths.
            return rest.length / 2;
        }
    }

    /** Total quads this rig adds: one per part and four per ribbon segment. */
    public int quadCount() {
        int n = parts.size();
        for (int i = 0; i < ribbons.size(); i++) {
            // Each segment between adjacent rest points costs four quads, so a ribbon of 5 points
            // adds 4 * 4 = 16. At the caps, 32 parts plus 12 ribbons of 16 points give 32 + 12 *
            // 60 = 752.
            n += 4 * (ribbons.get(i).points() - 1);
        }
        return n;
    }

    /**
     * Validates structurally and against its spine. Returns a human message or {@code null}.
     */
    public String validationError() {
        // This check comes first because every later check reads the spine's tracks. partError,
        // ribbonError and socketError all assume a non-null spine.
        if (spine == null) {
            return "ref must name a spine";
        }
        // Rejects an empty rig as well as one over either cap.
        if (parts.size() > MAX_PARTS || ribbons.size() > MAX_RIBBONS
                || (parts.isEmpty() && ribbons.isEmpty())) {
            return "a rig needs 0..32 parts and 0..12 ribbons, at least one in total";
        }
        // Parts are checked before ribbons and the first failure returns, so a message names only
        // one index.
        for (int i = 0; i < parts.size(); i++) {
            String e = partError(parts.get(i));
            if (e != null) {
                return "parts[" + i + "]: " + e;
            }
        }
        for (int i = 0; i < ribbons.size(); i++) {
            String e = ribbonError(ribbons.get(i));
            if (e != null) {
                return "ribbons[" + i + "]: " + e;
            }
        }
        return null;
    }

    private String partError(Part p) {
        // The shared socket fields are checked first, so a bad sprite is reported before a bad
        // size.
        String d = socketError(p.sprite(), p.at(), p.head(), p.offsetA(), p.offsetB(), p.depth(),
                p.alpha());
        if (d != null) {
            return d;
        }
        if (!in(p.width(), MIN_SIZE, MAX_SIZE) || !in(p.height(), MIN_SIZE, MAX_SIZE)) {
            return "size must be [w, h] with each 0.05..16.0 world pixels";
        }
        if (!in(p.pivotX(), 0, 1) || !in(p.pivotY(), 0, 1)) {
            return "pivot must be [x, y] fractions 0..1";
        }
        if (!in(p.degrees(), -MAX_DEGREES, MAX_DEGREES)
                || !in(p.rotGain(), -MAX_DEGREES, MAX_DEGREES)) {
            return "deg and the rot gain must be within +-360.0";
        }
        // -1 is the only accepted value outside the spine's tracks. An alpha driver's track has no
        // such exception.
        if (p.rotTrack() < -1 || p.rotTrack() >= spine.trackCount()) {
            return "rot must name a track of the spine";
        }
        if (!in(p.swayDegrees(), 0, MAX_SWAY) || !in(p.swayPeriod(), MIN_SWAY_PERIOD, MAX_SWAY_PERIOD)
                || !in(p.swayPhase(), 0, 1)) {
            return "sway must be [0..60.0 degrees, 0.25..60.0 s, phase 0..1]";
        }
        if (!in(p.lag(), 0, MAX_LAG)) {
            return "lag must be 0..1.5 seconds";
        }
        return null;
    }

    private String ribbonError(Ribbon r) {
        String d = socketError(r.sprite(), r.at(), r.head(), r.offsetA(), r.offsetB(), r.depth(),
                r.alpha());
        if (d != null) {
            return d;
        }
        // rest is null-checked before points() reads its length. The odd-length test is needed
        // because points() rounds down.
        if (r.rest() == null || r.rest().length % 2 != 0 || r.points() < MIN_REST
                || r.points() > MAX_REST) {
            return "rest must hold 2..16 [a, b] points";
        }
        // Every a and b value shares the same +-24 bound.
        for (double v : r.rest()) {
            if (!in(v, -MAX_REST_OFFSET, MAX_REST_OFFSET)) {
                return "rest points must be within +-24.0 world pixels";
            }
        }
        // Either end may be 0 wide, unlike a part's MIN_SIZE floor.
        if (!in(r.width0(), 0, MAX_RIBBON_WIDTH) || !in(r.width1(), 0, MAX_RIBBON_WIDTH)) {
            return "width must be [root, tip] with each 0..4.0 world pixels";
        }
        if (!in(r.delay(), 0, MAX_DELAY)) {
            return "delay must be 0..0.25 seconds per point";
        }
        if (!in(r.waveAmplitude(), 0, MAX_WAVE) || !in(r.wavePeriod(), MIN_WAVE_PERIOD, MAX_WAVE_PERIOD)
                || !in(r.waveLength(), MIN_WAVELENGTH, MAX_WAVELENGTH)) {
            return "wave must be [0..4.0 px, 0.25..60.0 s, 0.5..64.0 points]";
        }
        return null;
    }

    /** The fields parts and ribbons share. */
    private String socketError(double[] sprite, double at, boolean head, double offsetA,
            double offsetB, double depth, Driver alpha) {
        // Strict u0 < u1 and v0 < v1 reject empty and flipped regions. The test is negated so that
        // NaN coordinates fail too.
        if (sprite == null || sprite.length != 4
                || !(sprite[0] >= 0 && sprite[0] < sprite[2] && sprite[2] <= 1
                && sprite[1] >= 0 && sprite[1] < sprite[3] && sprite[3] <= 1)) {
            return "sprite must be [u0, v0, u1, v1] with 0 <= u0 < u1 <= 1 and 0 <= v0 < v1 <= 1";
        }
        if (!in(at, 0, 1)) {
            return "at must be an arc fraction 0..1";
        }
        // A head frame is refused when headTrack() is below 0.
        if (head && spine.headTrack() < 0) {
            return "frame \"head\" needs a \"head\" track on the spine";
        }
        if (!in(offsetA, -MAX_OFFSET, MAX_OFFSET) || !in(offsetB, -MAX_OFFSET, MAX_OFFSET)) {
            return "offset must be [a, b] with each within +-16.0 world pixels";
        }
        // A nonzero depth passes only with head set; depth 0 passes for any frame.
        if (!in(depth, -MAX_DEPTH, MAX_DEPTH) || (depth != 0 && !head)) {
            return "depth is for head frames only, within +-8.0 world pixels";
        }
        // A null driver skips this check. A present driver must name a real track, so -1 is
        // refused here.
        if (alpha != null && (alpha.track() < 0 || alpha.track() >= spine.trackCount()
                || !in(alpha.gain(), -MAX_DRIVER, MAX_DRIVER)
                || !in(alpha.bias(), -MAX_DRIVER, MAX_DRIVER))) {
            return "alpha must be [track of the spine, gain, bias] with gain and bias within +-64.0";
        }
        return null;
    }

    /**
     * Both bounds are inclusive. NaN fails both comparisons, so every range check built on this
     * rejects NaN.
     */
    private static boolean in(double v, double lo, double hi) {
        return v >= lo && v <= hi;
    }
}
