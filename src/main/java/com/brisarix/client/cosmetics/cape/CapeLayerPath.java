package com.brisarix.client.cosmetics.cape;

/**
 * A keyed motion path for a layer: its centre, scale, turn and alpha over a
 * loop period, interpolated by a {@link CapeKeyCurve}.
 *
 * <p>Each key is {@code [seconds, x, y, scale, degrees, alpha]}:
 * <ul>
 *   <li>{@code x, y} — the sample centre;</li>
 *   <li>{@code scale}, {@code degrees} — zoom about the centre and a turn;</li>
 *   <li>{@code alpha} — multiplied into the layer's strength.</li>
 * </ul>
 *
 * <p>Immutable apart from a cache of the last sampled state, so one instance
 * can be shared.
 */
public final class CapeLayerPath {

    /** One sample of the path, plus the cosine and sine of the negated
     *  turn. */
    public record State(double seconds, float x, float y, float scale,
                        float degrees, float alpha, double cos, double sin) {
    }

    /** Most keys a path may hold. */
    public static final int MAX_KEYS = 128;
    /** The loop period's bounds, seconds. */
    public static final float MIN_PERIOD = 0.5f;
    public static final float MAX_PERIOD = 120f;
    /** How far a keyed centre may sit outside the face. */
    public static final float MARGIN = 32f;
    /** Scale keys' bounds. */
    public static final float MIN_SCALE = 0.05f;
    public static final float MAX_SCALE = 4f;
    /** Turn bound, degrees either way. */
    public static final float MAX_DEGREES = 720f;
    /** Channels per key beyond time: x, y, scale, degrees, alpha. */
    private static final int CHANNELS = 5;

    /** Centre distance from the first key past which a path travels. */
    private static final float TRAVEL = 1f;

    private final float period, aspect;
    private final CapeKeyCurve curve;
    private final boolean travels;
    /**
     * Holds an immutable State, so a reader sees a whole sample or an older one. A race only costs
     * a recompute.
     */
    private volatile State last;

    private CapeLayerPath(float period, CapeKeyCurve curve, float aspect, boolean travels) {
        this.period = period;
        this.curve = curve;
        this.aspect = aspect;
        this.travels = travels;
    }

    /**
     * The first problem with {@code (period, keys)}, or {@code null} when
     * they make a valid path.
     */
    public static String validationError(float period, float[][] keys) {
        // Written in negated form so that a NaN period also fails.
        if (!(period >= MIN_PERIOD && period <= MAX_PERIOD)) {
            return "period must be " + MIN_PERIOD + ".." + MAX_PERIOD + " seconds";
        }
        if (keys == null || keys.length < 2 || keys.length > MAX_KEYS) {
            return "keys must hold 2.." + MAX_KEYS + " keys";
        }
        // Starts below 0 so the first key may sit at time 0. Each later key must be strictly later
        // and below the period.
        float last = -1f;
        for (int i = 0; i < keys.length; i++) {
            float[] k = keys[i];
            if (k == null || k.length != 1 + CHANNELS) {
                return "key " + i + " must be [seconds, x, y, scale, degrees, alpha]";
            }
            for (float v : k) {
                // Checked before the range tests, because their plain comparisons would let NaN
                // through.
                if (!Float.isFinite(v)) return "key " + i + " has a value that is not a number";
            }
            if (!(k[0] >= 0f && k[0] < period) || k[0] <= last) {
                return "key times must increase within 0..period (key " + i + ")";
            }
            last = k[0];
            if (k[1] < -MARGIN || k[1] > 42f || k[2] < -MARGIN || k[2] > 56f) {
                return "key " + i + " places the centre too far off the cape";
            }
            if (!(k[3] >= MIN_SCALE && k[3] <= MAX_SCALE)) {
                return "key " + i + " scale must be " + MIN_SCALE + ".." + MAX_SCALE;
            }
            if (Math.abs(k[4]) > MAX_DEGREES) {
                return "key " + i + " degrees must be within +-" + MAX_DEGREES;
            }
            if (!(k[5] >= 0f && k[5] <= 1f)) {
                return "key " + i + " alpha must be 0..1";
            }
        }
        return null;
    }

    /** Builds a path with aspect 1; throws on invalid input. */
    public static CapeLayerPath of(float period, float[][] keys) {
        String error = validationError(period, keys);
        if (error != null) throw new IllegalArgumentException(error);
        float[] times = new float[keys.length];
        // Flat channel array, five values per key: key i's x sits at values[i * 5], so key 2's x
        // is values[10].
        float[] values = new float[keys.length * CHANNELS];
        boolean travels = false;
        for (int i = 0; i < keys.length; i++) {
            times[i] = keys[i][0];
            System.arraycopy(keys[i], 1, values, i * CHANNELS, CHANNELS);
            // Measured from the first key's centre. Keys at (5, 8) and (6, 8.5) lie about 1.12
            // apart, so that path travels.
            travels |= Math.hypot(keys[i][1] - keys[0][1], keys[i][2] - keys[0][2]) > TRAVEL;
        }
        return new CapeLayerPath(period, new CapeKeyCurve(period, times, values, CHANNELS),
                1f, travels);
    }

    /** This path with another aspect; keys unchanged. */
    public CapeLayerPath withAspect(float lengthScale) {
        // Shares the curve and travel flag; only the rotation aspect changes.
        return new CapeLayerPath(period, curve, lengthScale, travels);
    }

    public float period() {
        return period;
    }

    /** The y scale applied when rotating the sample. */
    public float aspect() {
        return aspect;
    }

    /** True when some key's centre lies more than one unit from the first. */
    public boolean travels() {
        return travels;
    }

    /** The state at the given time. The last answer is cached, so repeated
     *  calls for the same instant reuse it. */
    public State state(double seconds) {
        State s = last;
        // Only one instant is cached, so alternating times recompute on every call.
        if (s != null && s.seconds() == seconds) return s;
        float degrees = degrees(seconds);
        // Negated to match the angle Frame uses for its own turns.
        double angle = -Math.toRadians(degrees);
        s = new State(seconds, centerX(seconds), centerY(seconds), scale(seconds),
                degrees, alpha(seconds), Math.cos(angle), Math.sin(angle));
        last = s;
        return s;
    }

    /** Number of keys in the curve. */
    public int keyCount() {
        return curve.keyCount();
    }

    /** Sampled centre x. */
    public float centerX(double seconds) {
        return channel(seconds, 0);
    }

    /** Sampled centre y. */
    public float centerY(double seconds) {
        return channel(seconds, 1);
    }

    /** Sampled scale, floored at 0.05. */
    public float scale(double seconds) {
        // The floor keeps the span positive whatever value the curve yields.
        return Math.max(0.05f, channel(seconds, 2));
    }

    /** Sampled turn, degrees. */
    public float degrees(double seconds) {
        return channel(seconds, 3);
    }

    /** Sampled alpha, clamped to 0..1. */
    public float alpha(double seconds) {
        return Math.max(0f, Math.min(1f, channel(seconds, 4)));
    }

    private float channel(double seconds, int c) {
        return curve.at(seconds, c);
    }
}
