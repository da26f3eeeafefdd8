package com.brisarix.client.cosmetics.cape;

/**
 * A keyed cape shape animation. Pure geometry with no client types, so it can
 * be validated and evaluated without a renderer.
 *
 * <p>A cape is a chain of joints, keyed over a looping period. The spine is
 * the joints threaded through a uniform Catmull-Rom curve, which passes
 * exactly through every joint. World-space y is the keyed y times
 * {@link #aspect()}. Instances are immutable.
 */
public final class CapeSpine {
    /** Joint count window. */
    public static final int MIN_JOINTS = 3;
    /**
     * Raising this also requires raising MAX_STRIP_POINTS, which must equal
     * stripPoints(MAX_JOINTS): (16 - 1) * 4 + 1 = 61.
     */
    public static final int MAX_JOINTS = 16;
    /** Keyframes per channel. */
    public static final int MAX_KEYS = 128;
    /** Catmull-Rom subdivisions per joint segment in the rendered strip. */
    public static final int SUBDIVISIONS = 4;

    /** Cape-pixel room the joints may wander outside the cape. */
    public static final float MARGIN = 32.0f;
    /** Bounds of the scale channel. */
    public static final float MIN_SCALE = 0.25f;
    public static final float MAX_SCALE = 4.0f;

    /** Cap on the facing key count. */
    public static final int MAX_FACING_KEYS = 32;

    /** Cap on the number of named tracks. */
    public static final int MAX_TRACKS = 8;
    /** Bound on track values, either sign. */
    public static final float MAX_TRACK_VALUE = 720.0f;
    /** A track name: a letter, then up to 15 of [a-z0-9_]. */
    public static final java.util.regex.Pattern TRACK_NAME =
            java.util.regex.Pattern.compile("[a-z][a-z0-9_]{0,15}");

    /** The track names bound to {@link #headTrack()} and {@link #turnTrack()}. */
    public static final String HEAD_TRACK = "head";
    public static final String TURN_TRACK = "turn";

    /** Floats per strip point: x, y, nx, ny, arc fraction. */
    public static final int STRIDE = 5;
    /** Strip point count for the maximum joint count: 16 joints interpolate
     *  to 61 points. */
    public static final int MAX_STRIP_POINTS = 61;

    /** Fold limit of {@link #bend}: offsets whose curvature-scaled size passes
     *  half of it are softened toward {@code BEND_LIMIT / curvature}. */
    public static final double BEND_LIMIT = 0.85;

    /** Uniform Catmull-Rom blend weights for u = s / SUBDIVISIONS: a strip
     *  point between joints i and i+1 is w0·p(i-1) + w1·p(i) + w2·p(i+1) +
     *  w3·p(i+2). */
    private static final double[][] WEIGHTS = new double[SUBDIVISIONS][];

    private final float period;
    private final int joints;
    private final CapeKeyCurve curve;
    /** Scale multiplier over time (null = constant 1). */
    private final CapeKeyCurve scale;
    /** Length multiplier applied to joint y in world space (1 = unchanged). */
    private final float aspect;
    /** Facing keys (time -> 1 front / -1 back to the camera). Null = front
     *  on every frame. */
    private final float[] facingTimes;
    private final float[] facingValues;
    /** Named float tracks as parallel arrays: names.length == tracks.length.
     *  Empty when none are keyed. */
    private final String[] trackNames;
    private final CapeKeyCurve[] tracks;
    /** Index of the bound tracks in {@link #tracks}; -1 when unkeyed. */
    private final int headTrack;
    private final int turnTrack;

    static {
        for (int s = 0; s < SUBDIVISIONS; s++) {
            double u = s / (double) SUBDIVISIONS;
            // The four weights always sum to 1. At u = 0 they are 0, 1, 0, 0, so every segment's
            // first sample lands exactly on joint i. At u = 0.5 they are -0.0625, 0.5625, 0.5625,
            // -0.0625.
            WEIGHTS[s] = new double[]{0.5 * (-u + 2.0 * u * u - u * u * u), 0.5 * (2.0 - 5.0 * u * u + 3.0 * u * u * u),
                    0.5 * (u + 4.0 * u * u - 3.0 * u * u * u), 0.5 * (-u * u + u * u * u)};
        }
    }

    private CapeSpine(float period, int joints, CapeKeyCurve curve, CapeKeyCurve scale, float aspect,
                      float[] facingTimes, float[] facingValues,
                      String[] trackNames, CapeKeyCurve[] tracks) {
        this.period = period;
        this.joints = joints;
        this.curve = curve;
        this.scale = scale;
        this.aspect = aspect;
        this.facingTimes = facingTimes;
        this.facingValues = facingValues;
        this.trackNames = trackNames;
        this.tracks = tracks;
        // The bound indices are resolved once here, so every with* copy rebinds them against its
        // own track names.
        this.headTrack = indexOf(trackNames, HEAD_TRACK);
        this.turnTrack = indexOf(trackNames, TURN_TRACK);
    }

    /** Validation for spine keys. Null = valid, else a human reason.
     *  keys[k] = [seconds, x0, y0, x1, y1, ...]. */
    public static String validationError(float period, int joints, float[][] keys) {
        // The negated comparisons also reject NaN, which fails every comparison.
        if (!(period >= 0.5f) || !(period <= 120.0f)) return "period must be 0.5..120.0 seconds";
        if (joints < MIN_JOINTS || joints > MAX_JOINTS) return "joints must be " + MIN_JOINTS + ".." + MAX_JOINTS;
        if (keys == null || keys.length < 2 || keys.length > MAX_KEYS) return "keys must hold 2.." + MAX_KEYS + " keys";
        float lastTime = -1.0f;
        for (int i = 0; i < keys.length; i++) {
            float[] k = keys[i];
            // Each key holds one time plus an x, y pair per joint; 3 joints need 7 floats.
            if (k == null || k.length != 1 + 2 * joints) return "key " + i + " must be [seconds, x0, y0, ...] with " + joints + " joints";
            for (float f : k) if (!Float.isFinite(f)) return "key " + i + " has a value that is not a number";
            // Times must rise strictly, so duplicate times are rejected. Starting lastTime at -1
            // lets the first key sit at 0.
            if (!(k[0] >= 0.0f) || !(k[0] < period) || k[0] <= lastTime) return "key times must increase within 0..period (key " + i + ")";
            lastTime = k[0];
            for (int j = 0; j < joints; j++) {
                float x = k[1 + 2 * j];
                float y = k[2 + 2 * j];
                // The allowed box is x in -32..42 and y in -32..56, in local (pre-aspect) pixels.
                if (x < -MARGIN || x > 42.0f || y < -MARGIN || y > 56.0f) {
                    return "key " + i + " places joint " + j + " too far off the cape";
                }
            }
        }
        return null;
    }

    /** Validates, then builds the keyed curve. */
    public static CapeSpine of(float period, int joints, float[][] keys) {
        String error = validationError(period, joints, keys);
        if (error != null) throw new IllegalArgumentException(error);
        // A fresh spine has no scale, facing or tracks, and aspect 1.
        return new CapeSpine(period, joints, curve(period, keys, 2 * joints), null, 1.0f, null, null, new String[0], new CapeKeyCurve[0]);
    }

    /** Scale-channel validation: keys[k] = [seconds, scale] with scale in
     *  0.25..4. */
    public static String scaleError(float period, float[][] keys) {
        if (keys == null || keys.length < 2 || keys.length > MAX_KEYS) return "scale must hold 2.." + MAX_KEYS + " [seconds, 0.25..4.0] keys";
        float lastTime = -1.0f;
        for (int i = 0; i < keys.length; i++) {
            float[] k = keys[i];
            if (k == null || k.length != 2 || !Float.isFinite(k[0]) || !Float.isFinite(k[1])) return "scale key " + i + " must be [seconds, 0.25..4.0]";
            if (!(k[0] >= 0.0f) || !(k[0] < period) || k[0] <= lastTime) return "scale key times must increase within 0..period (key " + i + ")";
            lastTime = k[0];
            if (!(k[1] >= 0.25f) || !(k[1] <= 4.0f)) return "scale key " + i + " must be 0.25..4.0";
        }
        return null;
    }

    /** Replaces the scale channel, validating first. */
    public CapeSpine withScale(float[][] keys) {
        String error = scaleError(period, keys);
        if (error != null) throw new IllegalArgumentException(error);
        return new CapeSpine(period, joints, curve, curve(period, keys, 1), aspect, facingTimes, facingValues, trackNames, tracks);
    }

    /** Facing-channel validation: keys[k] = [seconds, facing] with facing 1
     *  (front) or -1 (back to the camera). */
    public static String facingError(float period, float[][] keys) {
        // Facing needs only one key, where the other channels need two; a single key holds its
        // value for the whole period.
        if (keys == null || keys.length < 1 || keys.length > MAX_FACING_KEYS) return "facing must hold 1.." + MAX_FACING_KEYS + " [seconds, 1 or -1] keys";
        float lastTime = -1.0f;
        for (int i = 0; i < keys.length; i++) {
            float[] k = keys[i];
            // A NaN or infinite time still fails the range check on the next line, so no separate
            // finiteness test is needed.
            if (k == null || k.length != 2 || (k[1] != 1.0f && k[1] != -1.0f)) return "facing key " + i + " must be [seconds, 1 or -1]";
            if (!(k[0] >= 0.0f) || !(k[0] < period) || k[0] <= lastTime) return "facing key times must increase within 0..period (key " + i + ")";
            lastTime = k[0];
        }
        return null;
    }

    /** Replaces the facing channel, validating first. */
    public CapeSpine withFacing(float[][] keys) {
        String error = facingError(period, keys);
        if (error != null) throw new IllegalArgumentException(error);
        // The keys are copied into new arrays, so later edits to the caller's keys do not reach
        // this spine.
        float[] times = new float[keys.length];
        float[] values = new float[keys.length];
        for (int i = 0; i < keys.length; i++) {
            times[i] = keys[i][0];
            values[i] = keys[i][1];
        }
        return new CapeSpine(period, joints, curve, scale, aspect, times, values, trackNames, tracks);
    }

    /** Track-set validation: at most {@link #MAX_TRACKS} tracks; each a
     *  well-formed name with [seconds, value] keys (value within
     *  ±{@link #MAX_TRACK_VALUE}). */
    public static String tracksError(float period, java.util.Map<String, float[][]> tracks) {
        // A null map is reported as an error, so withTracks throws IllegalArgumentException for
        // it. An empty map is valid.
        if (tracks == null || tracks.size() > MAX_TRACKS) return "tracks must hold at most " + MAX_TRACKS + " tracks";
        for (java.util.Map.Entry<String, float[][]> track : tracks.entrySet()) {
            String name = track.getKey();
            if (name == null || !TRACK_NAME.matcher(name).matches()) {
                return "track names are a letter a-z, then up to 15 of a-z, 0-9, _ (got '" + name + "')";
            }
            float[][] keys = track.getValue();
            if (keys == null || keys.length < 2 || keys.length > MAX_KEYS) {
                return "track " + name + " must hold 2.." + MAX_KEYS + " [seconds, value] keys";
            }
            float lastTime = -1.0f;
            for (int i = 0; i < keys.length; i++) {
                float[] k = keys[i];
                if (k == null || k.length != 2 || !Float.isFinite(k[0]) || !Float.isFinite(k[1])) {
                    return "track " + name + " key " + i + " must be [seconds, value]";
                }
                if (!(k[0] >= 0.0f) || !(k[0] < period) || k[0] <= lastTime) {
                    return "track " + name + " key times must increase within 0..period (key " + i + ")";
                }
                lastTime = k[0];
                if (Math.abs(k[1]) > MAX_TRACK_VALUE) return "track " + name + " key " + i + " must be within +-" + MAX_TRACK_VALUE;
            }
        }
        return null;
    }

    /** Replaces the whole named track set, validating first. An empty map
     *  removes every track. Tracks keep the map's iteration order. */
    public CapeSpine withTracks(java.util.Map<String, float[][]> named) {
        String error = tracksError(period, named);
        if (error != null) throw new IllegalArgumentException(error);
        // Track indices follow the map's iteration order, so headTrack and turnTrack depend on
        // that order.
        int i = 0;
        String[] names = new String[named.size()];
        CapeKeyCurve[] curves = new CapeKeyCurve[named.size()];
        for (java.util.Map.Entry<String, float[][]> track : named.entrySet()) {
            names[i] = track.getKey();
            curves[i] = curve(period, track.getValue(), 1);
            i++;
        }
        return new CapeSpine(period, joints, curve, scale, aspect, facingTimes, facingValues, names, curves);
    }

    /** New spine carrying the given length multiplier; not validated here. */
    public CapeSpine withAspect(float lengthScale) {
        // Zero or negative values are accepted and are multiplied straight into world y.
        return new CapeSpine(period, joints, curve, scale, lengthScale, facingTimes, facingValues, trackNames, tracks);
    }

    private static CapeKeyCurve curve(float period, float[][] keys, int channelStride) {
        float[] times = new float[keys.length];
        float[] channels = new float[keys.length * channelStride];
        for (int i = 0; i < keys.length; i++) {
            times[i] = keys[i][0];
            // Copies the channelStride floats after the time. Key lengths were checked by the
            // matching validator before this runs.
            System.arraycopy(keys[i], 1, channels, i * channelStride, channelStride);
        }
        return new CapeKeyCurve(period, times, channels, channelStride);
    }

    /**
     * This is a linear scan that does not depend on order; the first equal name wins.
     */
    private static int indexOf(String[] sorted, String name) {
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i].equals(name)) return i;
        }
        return -1;
    }

    public float period() { return period; }

    public int joints() { return joints; }

    public int keyCount() { return curve.keyCount(); }

    /** The length multiplier applied to world-space y (1 = unchanged). */
    public float aspect() { return aspect; }

    /** Scale multiplier at {@code seconds} (1 when unkeyed), clamped to
     *  0.25..4. */
    public float scaleAt(double seconds) {
        return scale == null ? 1.0f : Math.max(0.25f, Math.min(4.0f, scale.at(seconds, 0)));
    }

    /** Facing at {@code seconds}: 1 front, -1 back to the camera (1 when
     *  unkeyed; piecewise-constant lookup over the period). */
    public int facingAt(double seconds) {
        if (facingTimes == null) return 1;
        // Java's % keeps the dividend's sign, so negative times need the shift below. For example,
        // -1 s with period 4 gives 3.
        double t = seconds % period;
        if (t < 0.0) t += period;
        // Times before the first key take the last key's value, wrapping across the loop. With
        // keys at 1 and 3, t = 0.5 reads the key at 3.
        float value = facingValues[facingValues.length - 1];
        for (int i = 0; i < facingTimes.length; i++) {
            // Times are increasing, so the last key at or before t wins.
            if (facingTimes[i] <= t) value = facingValues[i];
        }
        return value >= 0.0f ? 1 : -1;
    }

    /** {@code name}'s index in the track set, or -1 when unkeyed. */
    public int trackIndex(String name) {
        return indexOf(trackNames, name);
    }

    /** Whether {@code name} is a keyed track. */
    public boolean hasTrack(String name) {
        return trackIndex(name) >= 0;
    }

    public int trackCount() {
        return trackNames.length;
    }

    /** The bound head track's index, or -1 (see {@link #HEAD_TRACK}). */
    public int headTrack() {
        return headTrack;
    }

    /** The bound turn track's index, or -1 (see {@link #TURN_TRACK}). */
    public int turnTrack() {
        return turnTrack;
    }

    /** Exact track value at {@code seconds} by resolved {@code index}; 0 when
     *  {@code index} is negative. */
    public double track(int index, double seconds) {
        // A non-negative index must come from trackIndex, headTrack or turnTrack for this spine;
        // otherwise the array access is out of bounds.
        return index < 0 ? 0.0 : tracks[index].exact(seconds, 0);
    }

    /** Rendered strip point count for this spine's joint count. */
    public int stripPoints() {
        return stripPoints(joints);
    }

    /** Rendered strip point count for {@code jointCount} joints. */
    public static int stripPoints(int jointCount) {
        // 3 joints give 9 points and 16 give 61.
        return (jointCount - 1) * SUBDIVISIONS + 1;
    }

    /** Writes the joint positions at {@code seconds} as x, y local-space
     *  pixels (no aspect scaling). */
    public void jointsAt(double seconds, float[] into) {
        // into needs 2 * joints floats, ordered x0, y0, x1, y1, and so on.
        curve.at(seconds, into);
    }

    /** Joint positions at {@code seconds} as x, y world pixels (y times the
     *  aspect). */
    public void worldJointsAt(double seconds, double[] into) {
        curve.exact(seconds, into);
        // Odd slots hold y, the only axis the aspect scales.
        for (int j = 1; j < 2 * joints; j += 2) into[j] *= aspect;
    }

    /** The first joint at {@code seconds} in world pixels (x, y times the
     *  aspect). */
    public void headAt(double seconds, double[] into) {
        into[0] = curve.exact(seconds, 0);
        into[1] = curve.exact(seconds, 1) * aspect;
    }

    /** Writes SUBDIVISIONS strip samples per joint segment plus a final
     *  endpoint — {@link #STRIDE} floats per point: x, y, unit normal nx, ny,
     *  arc fraction. Returns the point count ({@link #stripPoints(int)}).
     *  {@code into} needs 5 × stripPoints doubles. */
    public static int strip(double[] joints, int jointCount, double[] into) {
        int p = 0;
        for (int seg = 0; seg < jointCount - 1; seg++) {
            // At the chain ends the missing neighbour is clamped to the end joint itself. The
            // first segment reuses joint 0 as p(i-1), and the last reuses the final joint as
            // p(i+2).
            int a = 2 * Math.max(0, seg - 1);
            int b = 2 * seg;
            int c = 2 * (seg + 1);
            int d = 2 * Math.min(jointCount - 1, seg + 2);
            for (int s = 0; s < SUBDIVISIONS; s++) {
                double[] w = WEIGHTS[s];
                // s stops short of SUBDIVISIONS, so the last joint is never produced here and is
                // appended after the loop.
                into[p * STRIDE] = w[0] * joints[a] + w[1] * joints[b] + w[2] * joints[c] + w[3] * joints[d];
                into[p * STRIDE + 1] = w[0] * joints[a + 1] + w[1] * joints[b + 1] + w[2] * joints[c + 1]
                        + w[3] * joints[d + 1];
                p++;
            }
        }
        // final endpoint: the last joint itself
        into[p * STRIDE] = joints[2 * jointCount - 2];
        into[p * STRIDE + 1] = joints[2 * jointCount - 1];
        int m = p + 1;
        double length = 0.0;
        for (int k = 0; k < m; k++) {
            // The tangent is a central difference between neighbours, and one-sided at the first
            // and last points.
            int prev = Math.max(0, k - 1) * STRIDE;
            int next = Math.min(m - 1, k + 1) * STRIDE;
            double tx = into[next] - into[prev];
            double ty = into[next + 1] - into[prev + 1];
            double len = Math.sqrt(tx * tx + ty * ty);
            // Coincident neighbours would otherwise divide by zero.
            if (len < 1e-5) {
                // degenerate tangent: fall back to a unit +y tangent
                tx = 0.0;
                ty = 1.0;
                len = 1.0;
            }
            int i = k * STRIDE;
            // The normal is the tangent rotated a quarter turn: (-ty, tx) / len.
            into[i + 2] = -ty / len;
            into[i + 3] = tx / len;
            // Accumulates chord length between consecutive points; it is stored as a fraction
            // after the loop.
            if (k > 0) {
                double dx = into[i] - into[i - STRIDE];
                double dy = into[i + 1] - into[i - STRIDE + 1];
                length += Math.sqrt(dx * dx + dy * dy);
            }
            into[i + 4] = length;
        }
        // The floor keeps a zero-length strip from producing NaN; every point's fraction then
        // stays 0.
        double total = Math.max(1e-5, length);
        for (int k = 0; k < m; k++) into[k * STRIDE + 4] /= total;
        return m;
    }

    /** Per-point signed curvature along the strip: the turn angle at each
     *  point over the mean of its neighbouring segment lengths, smoothed with
     *  a 1-4-6-4-1 kernel. m &lt;= 2 writes zeros. {@code raw} is
     *  caller-owned scratch of {@code m} doubles. */
    public static void curvature(double[] strip, int m, double[] raw, double[] into) {
        // raw is cleared first, so m <= 2 leaves raw and the smoothed output at zero.
        for (int k = 0; k < m; k++) raw[k] = 0.0;
        if (m > 2) {
            for (int k = 1; k < m - 1; k++) {
                int i = k * STRIDE;
                double ax = strip[i] - strip[i - STRIDE];
                double ay = strip[i + 1] - strip[i - STRIDE + 1];
                double bx = strip[i + STRIDE] - strip[i];
                double by = strip[i + STRIDE + 1] - strip[i + 1];
                double la = Math.sqrt(ax * ax + ay * ay);
                double lb = Math.sqrt(bx * bx + by * by);
                if (la >= 1e-6 && lb >= 1e-6) {
                    // atan2(cross, dot) is the signed turn angle in (-pi, pi], and dividing it
                    // gives curvature per pixel. A right-angle turn between two 1-px segments
                    // gives pi/2, about 1.571.
                    raw[k] = Math.atan2(ax * by - ay * bx, ax * bx + ay * by) / Math.max(1e-12, 0.5 * (la + lb));
                }
            }
            // The endpoints have no turn of their own and copy their inner neighbour.
            raw[0] = raw[1];
            raw[m - 1] = raw[m - 2];
        }
        for (int k = 0; k < m; k++) {
            // The kernel weights sum to 16. Clamped indices repeat the edge values near the ends.
            into[k] = (raw[Math.max(0, k - 2)] + 4.0 * raw[Math.max(0, k - 1)] + 6.0 * raw[k]
                    + 4.0 * raw[Math.min(m - 1, k + 1)] + raw[Math.min(m - 1, k + 2)]) / 16.0;
        }
    }

    /** Nonlinear fold map. Offsets with {@code offset * curvature} up to half
     *  of {@link #BEND_LIMIT} pass through exactly; past that, the result
     *  approaches (but never reaches) {@code BEND_LIMIT / curvature}. */
    public static double bend(double offset, double curvature) {
        // This also avoids dividing by a near-zero curvature.
        if (Math.abs(curvature) < 1e-6) return offset;
        // Only offsets on the same side as the curvature give positive x and can be softened.
        // Opposite-side offsets pass through unchanged.
        double x = offset * curvature / BEND_LIMIT;
        if (x <= 0.5) return offset;
        // At x = 0.5 both the value and the slope match the pass-through line, so the map has no
        // kink. With curvature 0.1, offsets up to 4.25 pass unchanged and the cap is 8.5.
        return (0.5 + 0.5 * Math.tanh((x - 0.5) / 0.5)) * BEND_LIMIT / curvature;
    }

    /** Interpolates the strip at arc fraction {@code s} (0 = first point,
     *  1 = last), found by binary search. {@code out} gets x, y, unit normal
     *  x, y. */
    public static void locate(double[] strip, int m, double s, double[] out) {
        s = Math.min(1.0, Math.max(0.0, s));
        int lo = 0;
        // hi = m - 2 keeps k + 1 a valid point, so callers must pass m >= 2, which strip always
        // returns.
        int hi = m - 2;
        int k = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Fractions never decrease along the strip, so this finds the last point at or before
            // s.
            if (strip[mid * STRIDE + 4] <= s) {
                k = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        int a = k * STRIDE;
        int b = a + STRIDE;
        double span = strip[b + 4] - strip[a + 4];
        // Repeated points give a zero span; the segment start is used for them.
        double f = span > 1e-9 ? (s - strip[a + 4]) / span : 0.0;
        f = Math.min(1.0, Math.max(0.0, f));
        out[0] = strip[a] + (strip[b] - strip[a]) * f;
        out[1] = strip[a + 1] + (strip[b + 1] - strip[a + 1]) * f;
        double nx = strip[a + 2] + (strip[b + 2] - strip[a + 2]) * f;
        double ny = strip[a + 3] + (strip[b + 3] - strip[a + 3]) * f;
        double length = Math.sqrt(nx * nx + ny * ny);
        // Opposite normals at the two ends of a segment can sum to nearly zero around a sharp
        // fold.
        if (length < 1e-6) {
            // normals cancel out: keep the segment start's normal
            nx = strip[a + 2];
            ny = strip[a + 3];
            length = 1.0;
        }
        out[2] = nx / length;
        out[3] = ny / length;
    }
}
