package com.brisarix.client.cosmetics.cape;

/**
 * One cape layer driven by a keyed {@link CapeSpine} instead of a mesh.
 * Carries a width, a lag, a flow rate and optional looping alpha keys.
 *
 * <p>{@code profile}, {@code offset} and {@code sprite} are optional shape
 * channels. {@code profile} holds [v, multiplier] pairs for the sheet's width
 * along its length (1 = the nominal width). {@code offset} holds [v, cape px]
 * pairs shifting the fold centreline side to side. {@code sprite}
 * [u0, v0, u1, v1] is a texture window.
 */
public record CapeSpineLayer(
        CapeSpine spine,
        String name,
        float width,
        float lag,
        double flow,
        float[] alphaTimes,
        float[] alphaValues,
        float[] profile,
        float[] offset,
        float[] sprite) {
    public static final float MAX_WIDTH = 16.0f;
    public static final float MAX_LAG = 3.0f;
    public static final float MAX_FLOW = 4.0f;
    public static final int MAX_ALPHA_KEYS = 64;
    /** Keys per shape channel. */
    public static final int MAX_SHAPE_KEYS = 16;
    /** Width multiplier cap for profile keys. */
    public static final float MAX_PROFILE = 2.0f;
    /** Fold-centreline offset cap, per side (cape px). */
    public static final float MAX_OFFSET = 8.0f;

    /** Layer with no profile, offset or sprite. */
    public CapeSpineLayer(CapeSpine spine, String name, float width, float lag,
                          double flow, float[] alphaTimes, float[] alphaValues) {
        this(spine, name, width, lag, flow, alphaTimes, alphaValues, null, null, null);
    }

    /** Validation for layer data: null = valid, else a human reason. */
    public static String validationError(float width, float lag, double flow, float[] alphaTimes, float[] alphaValues, float spinePeriod) {
        // The negated comparisons also reject NaN.
        if (!(width >= 0.2f) || !(width <= MAX_WIDTH)) return "width must be 0.2.." + MAX_WIDTH + " cape pixels";
        if (!(lag >= 0.0f) || !(lag <= MAX_LAG)) return "lag must be 0.." + MAX_LAG + " seconds";
        if (!(Math.abs(flow) <= MAX_FLOW)) return "flow must be within +-" + MAX_FLOW + " per second";
        // Zero keys are allowed and mean a constant alpha of 1. One key is rejected, and the two
        // arrays must be the same length.
        if (alphaTimes.length != alphaValues.length || alphaTimes.length == 1 || alphaTimes.length > MAX_ALPHA_KEYS) {
            return "alpha must hold 2.." + MAX_ALPHA_KEYS + " [seconds, 0..1] keys";
        }
        float lastTime = -1.0f;
        for (int i = 0; i < alphaTimes.length; i++) {
            // Times must rise strictly and stay below the spine's period, which alpha() wraps by.
            if (!(alphaTimes[i] >= 0.0f) || !(alphaTimes[i] < spinePeriod) || alphaTimes[i] <= lastTime) {
                return "alpha key times must increase within 0..period";
            }
            lastTime = alphaTimes[i];
            if (!(alphaValues[i] >= 0.0f) || !(alphaValues[i] <= 1.0f)) return "alpha values must be 0..1";
        }
        return null;
    }

    /** Validation for a shape channel keyed over the sheet's length fraction
     *  v ([v, value] pairs, v increasing within 0..1, value within
     *  [min, max]). */
    public static String alongError(String what, float[][] keys, float min, float max) {
        if (keys == null || keys.length < 2 || keys.length > MAX_SHAPE_KEYS) {
            return what + " must hold 2.." + MAX_SHAPE_KEYS + " [v, value] keys";
        }
        float lastV = -1.0f;
        for (int i = 0; i < keys.length; i++) {
            float[] k = keys[i];
            if (k == null || k.length != 2 || !Float.isFinite(k[0]) || !Float.isFinite(k[1])) {
                return what + " key " + i + " must be [v, value]";
            }
            if (!(k[0] >= 0.0f) || !(k[0] <= 1.0f) || k[0] <= lastV) {
                return what + " v must increase within 0..1 (key " + i + ")";
            }
            lastV = k[0];
            if (!(k[1] >= min) || !(k[1] <= max)) return what + " key " + i + " must be " + min + ".." + max;
        }
        return null;
    }

    /** Validation for a sprite texture window ([u0, v0, u1, v1]). */
    public static String spriteError(float[] window) {
        if (window == null || window.length != 4) return "sprite must be [u0, v0, u1, v1]";
        // The strict < rejects windows of zero width or height.
        if (!(window[0] >= 0.0f) || !(window[0] < window[2]) || !(window[2] <= 1.0f)
                || !(window[1] >= 0.0f) || !(window[1] < window[3]) || !(window[3] <= 1.0f)) {
            return "sprite must be [u0, v0, u1, v1] with 0 <= u0 < u1 <= 1 and 0 <= v0 < v1 <= 1";
        }
        return null;
    }

    /** Flattens stride-2 [v, value] keys into the pair array {@link #along}
     *  reads. */
    public static float[] pairs(float[][] keys) {
        // Expects keys already accepted by alongError: non-null stride-2 pairs.
        float[] pairs = new float[keys.length * 2];
        for (int i = 0; i < keys.length; i++) {
            pairs[2 * i] = keys[i][0];
            pairs[2 * i + 1] = keys[i][1];
        }
        return pairs;
    }

    /** Alpha at {@code seconds} (period wrap, linear between keys, wrapping
     *  from the last key to the first; 1 when no alpha keys). */
    public float alpha(double seconds) {
        int keyCount = alphaTimes.length;
        if (keyCount == 0) return 1.0f;
        float period = spine.period();
        double t = seconds % period;
        // Java's % keeps the sign of negative seconds, so shift them into 0..period.
        if (t < 0.0) t += period;
        int k0 = -1;
        for (int i = 0; i < keyCount; i++) {
            if (alphaTimes[i] <= t) k0 = i;
        }
        if (k0 < 0) {
            k0 = keyCount - 1;
            // With period 4, keys at 1 and 3 and t = 0.5: t becomes 4.5, t0 is 3, t1 is 5, and u =
            // 0.75.
            t += period; // before the first key: wrap between last and first
        }
        int k1 = (k0 + 1) % keyCount;
        double t0 = alphaTimes[k0];
        // When the next key wraps to index 0, its time is shifted by one period so that t1 is
        // greater than t0.
        double t1 = k1 == 0 ? alphaTimes[0] + period : alphaTimes[k1];
        double u = Math.max(0.0, Math.min(1.0, (t - t0) / Math.max(1e-6, t1 - t0)));
        return (float) (alphaValues[k0] + (alphaValues[k1] - alphaValues[k0]) * u);
    }

    /** The scroll offset at {@code seconds}: flow times seconds, wrapped into
     *  [0, 1). */
    public double flowOffset(double seconds) {
        if (flow == 0.0) return 0.0;
        double phase = flow * seconds;
        // floor wraps negative phases into [0, 1) as well. Flow -0.5 at 1 s gives 0.5.
        return phase - Math.floor(phase);
    }

    /** Sheet width multiplier at v (0 = top .. 1 = hem); the nominal width 1
     *  when unkeyed. */
    public double profileAt(double v) {
        return along(profile, v, 1.0);
    }

    /** Fold centreline offset at v (0 = top .. 1 = hem) in cape px; 0 when
     *  unkeyed. */
    public double offsetAt(double v) {
        return along(offset, v, 0.0);
    }

    static double along(float[] pairs, double v, double fallback) {
        if (pairs == null) return fallback;
        // v before the first key takes the first value, and past the last key the last value.
        if (v <= pairs[0]) return pairs[1];
        for (int i = 2; i < pairs.length; i += 2) {
            if (v <= pairs[i]) {
                double x0 = pairs[i - 2];
                double y0 = pairs[i - 1];
                // Linear between neighbouring keys. Pairs [0, 1, 1, 2] at v = 0.25 give 1.25.
                return y0 + (pairs[i + 1] - y0) * (v - x0) / Math.max(1e-9, pairs[i] - x0);
            }
        }
        return pairs[pairs.length - 1];
    }
}
