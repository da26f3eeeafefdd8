package com.brisarix.client.cosmetics.cape;

import java.util.Arrays;
import java.util.List;

/**
 * A cape rig of up to 32 rigid cards of any convex shape, each textured from a
 * rectangle of the classic 64x32 cape sheet. Validation keeps every card inside
 * the cape volume (x -6..16, y 0..22) and keeps its uv off the cape and elytra
 * areas of the sheet.
 */
public final class CapePlates {

    /** Hard caps; validation rejects anything beyond them. */
    public static final int MAX_PLATES = 32;
    public static final int MAX_SHAPE_POINTS = 12;
    public static final float MIN_X = -6F;
    public static final float MAX_X = 16F;
    public static final float MAX_Y = 22F;
    public static final float MIN_SIZE = 0.25F;
    public static final float MAX_DEPTH = 6F;
    public static final float MIN_TILT = -30F;
    public static final float MAX_TILT = 75F;
    public static final float MAX_THICKNESS = 1.5F;
    public static final float MAX_SWAY = 30F;
    /** Default gap in front of the body. */
    public static final float DEFAULT_DEPTH = 0.5F;
    /** Default card thickness. */
    public static final float DEFAULT_THICKNESS = 0.25F;
    public static final float MIN_WALL_THICKNESS = 0.1F;
    public static final float CARD_GAP = 0.04F;
    public static final int MAX_KEYS = 16;
    public static final int MAX_SHAKES = 24;
    public static final float MAX_SHIFT = 3F;
    public static final float MAX_BLOOM_TILT = 30F;
    public static final float MAX_SHAKE = 10F;

    /**
     * A scheduled burst: smoothstep-eased keyframes over a REPEATING period
     * (seconds), easing across the wrap from the last key to the first. Its
     * intensity scales an added tilt and a rigid shift of the plate.
     *
     * @param keys flat {@code [timeSeconds, value01, ...]} sorted by increasing time.
     */
    public record Bloom(float period, float[] keys, float tilt, float shiftX, float shiftY) {
        public Bloom { keys = keys.clone(); }
        public float[] keys() { return keys.clone(); }

        /** 0..1 intensity at a wall-clock time, smoothstep-eased between keys. */
        public float at(double seconds) {
            // Wraps any time, including negative, into 0..period. For example, seconds -1 with
            // period 4 gives t 3.
            double t = seconds - Math.floor(seconds / period) * period;
            // Number of [time, value] pairs. Validation guarantees at least 2.
            int n = keys.length / 2;
            for (int k = 0; k < n; k++) {
                if (t < keys[2 * k]) {
                    // For the first key, the previous key is the last one moved back one period,
                    // so easing runs across the wrap. Example: keys at 1 and 3, period 4, t 0.5
                    // gives t0 -1 and f 0.75.
                    float t0 = k == 0 ? keys[2 * (n - 1)] - period : keys[2 * (k - 1)];
                    float v0 = k == 0 ? keys[2 * (n - 1) + 1] : keys[2 * (k - 1) + 1];
                    return ease(t0, v0, keys[2 * k], keys[2 * k + 1], t);
                }
            }
            // Past the last key: ease toward the first key of the next period.
            return ease(keys[2 * (n - 1)], keys[2 * (n - 1) + 1],
                keys[0] + period, keys[1], t);
        }

        private static float ease(float t0, float v0, float t1, float v1, double t) {
            // When two keys share a time, f is 1 and the value jumps to the later key instead of
            // dividing by zero. This happens on the wrap when the last key sits at the period and
            // the first at 0.
            float f = t1 - t0 <= 1e-6F ? 1F : (float) Math.max(0, Math.min(1, (t - t0) / (t1 - t0)));
            // 3f^2 - 2f^3. For example, f 0.25 gives 0.15625 and f 0.5 gives 0.5.
            return v0 + (v1 - v0) * f * f * (3 - 2 * f); // smoothstep
        }
    }

    /**
     * Shake bursts REPEATING over {@code period}: a raised-cosine pulse of
     * {@code length} seconds starts at each time in {@code at} (seconds) and
     * scales a sine wobble of {@code frequency} Hz and {@code amplitude} degrees.
     * Adds to the plate's sway/bloom tilt.
     */
    public record Shake(float period, float[] at, float length, float amplitude, float frequency) {
        public Shake { at = at.clone(); }
        public float[] at() { return at.clone(); }

        /**
         * Signed tilt degrees at a wall-clock time: the summed pulse envelope,
         * clamped at 1 so overlapping pulses never exceed one swell, times the sine.
         */
        public float degreesAt(double seconds) {
            double t = seconds - Math.floor(seconds / period) * period;
            double envelope = 0;
            for (float start : at) {
                double into = t - start;
                // Example: a pulse starting at 3.9 with period 4, seen at t 0.1, is 0.2 seconds
                // in.
                if (into < 0) into += period; // pulse started before the loop point
                if (into < length) {
                    // Raised cosine: 0 at the pulse's start and end, 1 at its midpoint.
                    envelope += 0.5 * (1 - Math.cos(2 * Math.PI * into / length));
                }
            }
            // The sine uses the wrapped t, so the wobble's phase restarts every period.
            return (float) (amplitude * Math.min(1, envelope) * Math.sin(2 * Math.PI * frequency * t));
        }
    }

    /**
     * A whole-plate turn: eased keyframes of {@code [timeSeconds, degrees, ...]}
     * over a repeating period.
     */
    public record Spin(float period, float[] keys) {
        public Spin { keys = keys.clone(); }
        public float[] keys() { return keys.clone(); }

        /** Eased degrees at a wall-clock time. */
        public float degreesAt(double seconds) {
            double t = seconds - Math.floor(seconds / period) * period;
            // Starts at the second key. Validated spins put the first key at time 0, so every t in
            // the period finds a span.
            for (int k = 2; k < keys.length; k += 2) {
                if (t <= keys[k]) {
                    return Bloom.ease(keys[k - 2], keys[k - 1], keys[k], keys[k + 1], t);
                }
            }
            // Reached only when t lies beyond the last key time.
            return keys[keys.length - 1]; // past the last key: hold its angle
        }
    }

    /** Authoring limits for spin — first defense against pathological JSON. */
    public static String spinError(Spin s) {
        // Written as !(range) so a NaN period fails too. 4..32 floats are 2..16 keys.
        if (!(s.period >= 0.25F && s.period <= 600F) || s.keys.length < 4 || s.keys.length > 32
            || s.keys.length % 2 != 0 || !finite(s.keys)) {
            return "spin needs a finite period and 2..16 keys";
        }
        for (int i = 0; i < s.keys.length; i += 2) {
            if (s.keys[i] < 0 || s.keys[i] > s.period || Math.abs(s.keys[i + 1]) > 1080
                || (i > 0 && !(s.keys[i] > s.keys[i - 2]))) {
                return "spin keys must increase in time with angles within +/-1080 degrees";
            }
        }
        // The keys must span the whole period and end a whole number of turns from the start.
        if (s.keys[0] != 0 || s.keys[s.keys.length - 2] != s.period
            || Math.abs(Math.IEEEremainder(s.keys[s.keys.length - 1] - s.keys[1], 360)) > 0.001) {
            return "spin must cover the complete period and close on a full turn";
        }
        return null;
    }

    /**
     * One plate, as described by the cosmetic file.
     *
     * @param rect source rect in model units: {x, y, width, height} (y down)
     * @param uv   skin rect: {u, v, width, height} inside the 64x32 sheet
     * @param shape model-unit outline, flat [x,y,...] inside {@code rect}, or
     *             null for the rect rectangle (winding normalized at build)
     * @param depth cape-plane Z at the plate's top edge
     * @param tilt  base backward tilt in degrees
     * @param thickness card thickness in model units
     * @param swayAmplitude continuous tilt amplitude in degrees (0 = rigid)
     * @param swayPeriod    seconds per sway cycle
     * @param swayPhase     0..1 offset into the cycle
     * @param lag           0..1 how much this plate lags, growing from its top edge to its bottom
     * @param bloom optional timed burst; null = none
     * @param shake optional shake bursts; null = none
     * @param spin  optional turn; null = none
     * @param ridge ridge height in model units; above 0 splits the card at its mid-line
     */
    public record Plate(float[] rect, float[] uv, float[] shape, float depth,
                        float tilt, float thickness, float swayAmplitude,
                        float swayPeriod, float swayPhase, float lag,
                        Bloom bloom, Shake shake, Spin spin, float ridge) {

        public Plate {
            rect = rect.clone();
            uv = uv.clone();
            // A null shape becomes the rect outline. Arrays are cloned in and out, so callers
            // never share them with the record.
            shape = shape == null ? rectShape(rect) : shape.clone();
        }

        /** Constructor without spin and ridge. */
        public Plate(float[] rect, float[] uv, float[] shape, float depth,
                     float tilt, float thickness, float swayAmplitude,
                     float swayPeriod, float swayPhase, float lag,
                     Bloom bloom, Shake shake) {
            this(rect, uv, shape, depth, tilt, thickness, swayAmplitude,
                swayPeriod, swayPhase, lag, bloom, shake, null, 0F);
        }

        /** Constructor without bloom/shake/spin/ridge. */
        public Plate(float[] rect, float[] uv, float[] shape, float depth,
                     float tilt, float thickness, float swayAmplitude,
                     float swayPeriod, float swayPhase, float lag) {
            this(rect, uv, shape, depth, tilt, thickness, swayAmplitude,
                swayPeriod, swayPhase, lag, null, null);
        }

        /** Constructor without sway/lag/bloom/shake/spin/ridge: the plate is a static card. */
        public Plate(float[] rect, float[] uv, float[] shape, float depth,
                     float tilt, float thickness) {
            // Sway period 1 rather than 0, because validation requires at least 0.25 even for a
            // rigid plate.
            this(rect, uv, shape, depth, tilt, thickness, 0, 1, 0, 0);
        }

        public float[] rect() { return rect.clone(); }
        public float[] uv() { return uv.clone(); }
        public float[] shape() { return shape.clone(); }
    }

    /** Rectangle outline of a rect, corner by corner. */
    private static float[] rectShape(float[] r) {
        // Corner order (x,y), (x,y+h), (x+w,y+h), (x+w,y) gives negative signed area. For example,
        // a unit square gives -1, which clockwise() keeps as is.
        return new float[] {r[0], r[1], r[0], r[1] + r[3],
                            r[0] + r[2], r[1] + r[3], r[0] + r[2], r[1]};
    }

    private final Plate[] plates;
    private final float[][] quads; // per plate: 4 corners (8 floats) per fan quad
    private final float[][] walls; // per plate: ax,ay,bx,by,nx,ny sextets
    private final boolean lags;
    private final boolean sways;
    private final float minX;
    private final float maxX;
    private final float maxY;

    // ---- validation ----

    /** Error message for an invalid plate, or null when it is safe to render. */
    public static String validationError(Plate p) {
        float[] r = p.rect;
        if (r.length != 4 || !finite(r)) return "rect must be [x, y, width, height]";
        if (r[2] < MIN_SIZE || r[3] < MIN_SIZE || r[0] < MIN_X || r[0] + r[2] > MAX_X || r[1] < 0 || r[1] + r[3] > MAX_Y)
            return "rect must be at least 0.25 px each way and inside x " + (int) MIN_X + ".." + (int) MAX_X + ", y 0.." + (int) MAX_Y;
        String uvError = uvError(p.uv);
        if (uvError != null) return uvError;
        float[] s = p.shape;
        if (s.length % 2 != 0 || s.length < 6 || s.length > 2 * MAX_SHAPE_POINTS || !finite(s))
            return "shape needs 3..12 [x, y] points";
        for (int i = 0; i < s.length; i += 2) {
            // The 1e-3 slack lets points on the rect border pass despite float rounding.
            if (s[i] < r[0] - 1e-3F || s[i] > r[0] + r[2] + 1e-3F
                || s[i + 1] < r[1] - 1e-3F || s[i + 1] > r[1] + r[3] + 1e-3F)
                return "shape point " + (i / 2) + " must lie inside the rect";
        }
        // A near-zero area rejects outlines whose points are all collinear.
        if (Math.abs(area(s)) < 0.01F || !convex(s)) return "shape must be a convex polygon (no dents, no crossing edges)";
        // The !(range) form also rejects NaN scalars, which the array finite check does not cover.
        if (!(p.depth >= 0 && p.depth <= MAX_DEPTH)) return "depth must be between 0 and " + MAX_DEPTH + " pixels";
        if (!(p.tilt >= MIN_TILT && p.tilt <= MAX_TILT)) return "tilt must be between " + (int) MIN_TILT + " and " + (int) MAX_TILT + " degrees";
        if (!(p.thickness >= 0 && p.thickness <= MAX_THICKNESS)) return "thickness must be between 0 and " + MAX_THICKNESS + " pixels";
        if (!(p.swayAmplitude >= 0 && p.swayAmplitude <= MAX_SWAY)) return "sway.amplitude must be between 0 and " + (int) MAX_SWAY + " degrees";
        // MIN_SIZE doubles as the minimum period in seconds.
        if (!(p.swayPeriod >= MIN_SIZE && p.swayPeriod <= 60)) return "sway.period must be between 0.25 and 60 seconds";
        if (!(p.swayPhase >= 0 && p.swayPhase <= 1)) return "sway.phase must be between 0 and 1";
        if (!(p.lag >= 0 && p.lag <= 1)) return "lag must be between 0 and 1";
        if (p.bloom != null) {
            String bloomError = bloomError(p.bloom);
            if (bloomError != null) return bloomError;
        }
        if (!(p.ridge >= 0 && p.ridge <= MAX_THICKNESS)) return "ridge must be within 0..1.5 px";
        if (p.spin != null) {
            String spinError = spinError(p.spin);
            if (spinError != null) return spinError;
        }
        return p.shake == null ? null : shakeError(p.shake);
    }

    /** Authoring limits for bloom — first defense against pathological JSON. */
    public static String bloomError(Bloom b) {
        if (!(b.period >= MIN_SIZE && b.period <= 600)) return "bloom.period must be between 0.25 and 600 seconds";
        float[] k = b.keys;
        if (k.length % 2 != 0 || k.length < 4 || k.length > 2 * MAX_KEYS || !finite(k))
            return "bloom.keys needs 2..16 [seconds, value] keys";
        for (int i = 0; i < k.length; i += 2) {
            if (k[i] < 0 || k[i] > b.period || k[i + 1] < 0 || k[i + 1] > 1)
                return "bloom.keys[" + (i / 2) + "] must have a time in 0..period and a value in 0..1";
            if (i > 0 && !(k[i] > k[i - 2]))
                return "bloom.keys[" + (i / 2) + "] must come after the key before it";
        }
        if (!(Math.abs(b.tilt) <= MAX_BLOOM_TILT && Math.abs(b.shiftX) <= MAX_SHIFT && Math.abs(b.shiftY) <= MAX_SHIFT))
            return "bloom.tilt must be within " + (int) MAX_BLOOM_TILT + " degrees and bloom.shift within " + (int) MAX_SHIFT + " px";
        return null;
    }

    /** Authoring limits for shake — first defense against pathological JSON. */
    public static String shakeError(Shake s) {
        if (!(s.period >= MIN_SIZE && s.period <= 600)) return "shake.period must be between 0.25 and 600 seconds";
        if (s.at.length < 1 || s.at.length > MAX_SHAKES || !finite(s.at))
            return "shake.at needs 1..24 times";
        for (float t : s.at) {
            if (t < 0 || t > s.period) return "shake.at times must be within 0..period";
        }
        if (!(s.length >= 0.05F && s.length <= 2)) return "shake.length must be between 0.05 and 2 seconds";
        if (!(s.amplitude >= 0 && s.amplitude <= MAX_SHAKE)) return "shake.amplitude must be between 0 and " + (int) MAX_SHAKE + " degrees";
        if (!(s.frequency >= 1 && s.frequency <= 30)) return "shake.frequency must be between 1 and 30 Hz";
        return null;
    }

    // The cape sheet has two regions a plate uv must not read from:
    // x 0-21 y 0-16 is the vanilla cape panel and x 22-45 y 0-21 is the elytra.
    // Any uv rect touching those pixels is rejected, never cropped.

    /** Error message for a uv that touches the cape panel or the elytra, else null. */
    public static String uvError(float[] uv) {
        if (uv.length != 4 || !finite(uv) || uv[2] <= 0 || uv[3] <= 0
            || uv[0] < 0 || uv[1] < 0 || uv[0] + uv[2] > 64 || uv[1] + uv[3] > 32)
            return "uv must be [u, v, width, height] inside the 64x32 sheet";
        // Exclusive upper bounds: cape pixels x 0..21 and y 0..16 are the box up to 22 and 17. A
        // uv starting at u 46 clears the elytra.
        if (overlaps(uv, 0, 0, 22, 17) || overlaps(uv, 22, 0, 46, 22))
            return "uv must stay out of the cape (x 0-21, y 0-16) and elytra"
                + " (x 22-45, y 0-21) areas of the sheet";
        return null;
    }

    private static boolean overlaps(float[] uv, float x0, float y0, float x1, float y1) {
        // Strict comparisons, so rects that only share an edge do not overlap.
        return uv[0] < x1 && uv[0] + uv[2] > x0 && uv[1] < y1 && uv[1] + uv[3] > y0;
    }

    private static boolean finite(float[] values) {
        for (float v : values) if (!Float.isFinite(v)) return false;
        return true;
    }

    /** Signed polygon area (shoelace formula). */
    private static float area(float[] s) {
        float a = 0;
        int n = s.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += s[2 * i] * s[2 * j + 1] - s[2 * j] * s[2 * i + 1];
        }
        return a / 2;
    }

    /** True for a convex polygon (all corners turn one way, total turn 360). */
    private static boolean convex(float[] s) {
        int n = s.length / 2;
        float sign = 0;
        float turning = 0;
        for (int i = 0; i < n; i++) {
            float ax = s[2 * ((i + 1) % n)] - s[2 * i], ay = s[2 * ((i + 1) % n) + 1] - s[2 * i + 1];
            float bx = s[2 * ((i + 2) % n)] - s[2 * ((i + 1) % n)], by = s[2 * ((i + 2) % n) + 1] - s[2 * ((i + 1) % n) + 1];
            float cross = ax * by - ay * bx;
            // Near-collinear corners (cross about 0) do not set the sign, so a midpoint on a
            // straight edge is allowed.
            if (Math.abs(cross) > 1e-6F) {
                if (sign != 0 && Math.signum(cross) != sign) return false;
                sign = Math.signum(cross);
            }
            turning += (float) Math.atan2(cross, ax * bx + ay * by);
        }
        // The total-turn check rejects self-crossing outlines whose corners all turn one way. A
        // five-point star turns 4*pi, not 2*pi.
        return Math.abs(Math.abs(turning) - 2 * (float) Math.PI) < 0.01F;
    }

    /** Row lines (every 2 units, y 2..14) strictly between y0 and y1. */
    private static float[] rowsCrossing(float y0, float y1) {
        // Rows 1..7 give at most 7 lines (y 2..14), so 8 slots are enough.
        float[] rows = new float[8];
        int n = 0;
        for (int row = 1; row < 8; row++) {
            float y = row * 2F;
            // The 1e-4 margin drops a row line that passes through the top or bottom corner, which
            // would otherwise give a band of zero height.
            if (y > y0 + 1e-4F && y < y1 - 1e-4F) rows[n++] = y;
        }
        return Arrays.copyOf(rows, n);
    }

    /** A plate split in two along its ridge axis: left half, then right half. */
    private static float[] ridgeQuads(float[] shape, float axis) {
        // Work in transposed coordinates so the split can reuse the horizontal
        // clip; swap back afterwards.
        float[] t = shape.clone();
        // Swapping x and y turns the vertical ridge line x = axis into the horizontal line y =
        // axis, so the horizontal clip can cut it. clipAbove then keeps the left half and
        // clipBelow the right.
        for (int i = 0; i < t.length; i += 2) { float x = t[i]; t[i] = t[i + 1]; t[i + 1] = x; }
        float[][] halves = {clipAbove(t, axis), clipBelow(t, axis)};
        float[] quads = new float[0];
        for (float[] half : halves) {
            for (int i = 0; i < half.length; i += 2) { float y = half[i]; half[i] = half[i + 1]; half[i + 1] = y; }
            // A half with fewer than 3 corners lies wholly on the other side of the axis and adds
            // nothing.
            if (half.length >= 6) {
                // Transposing mirrors the outline and flips its winding, so each half is
                // normalized again before fanning.
                float[] hq = buildQuads(clockwise(half));
                int old = quads.length;
                quads = Arrays.copyOf(quads, old + hq.length);
                System.arraycopy(hq, 0, quads, old, hq.length);
            }
        }
        return quads;
    }

    /** Outline cut into bands at the row lines, each band fanned into quads of 4 corners. */
    private static float[] buildQuads(float[] shape) {
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 1; i < shape.length; i += 2) {
            top = Math.min(top, shape[i]);
            bottom = Math.max(bottom, shape[i]);
        }
        float[] rows = rowsCrossing(top, bottom);
        float[] out = new float[0];
        int o = 0;
        for (int band = 0; band <= rows.length; band++) {
            float y0 = band == 0 ? -Float.MAX_VALUE : rows[band - 1];
            float y1 = band == rows.length ? Float.MAX_VALUE : rows[band];
            float[] piece = clipBelow(clipAbove(shape, y1), y0);
            int n = piece.length / 2;
            if (n < 3 || Math.abs(area(piece)) < 1e-5F) continue;
            // Skip bands with no area.
            int fans = (n - 1) / 2;
            out = Arrays.copyOf(out, o + 8 * fans);
            for (int k = 1; k < n - 1; k += 2) {
                // Clamping c to n - 1 turns the last quad of an odd fan into a triangle with a
                // doubled corner, so the 8 * fans floats are always exactly filled.
                int c = Math.min(k + 2, n - 1); // the last quad of an odd fan repeats its final corner
                o = corner(out, o, piece, 0);
                o = corner(out, o, piece, k);
                o = corner(out, o, piece, k + 1);
                o = corner(out, o, piece, c);
            }
        }
        return Arrays.copyOf(out, o);
    }

    private static int corner(float[] out, int o, float[] piece, int v) {
        out[o++] = piece[2 * v];
        out[o++] = piece[2 * v + 1];
        return o;
    }

    private static float[] clipAbove(float[] s, float y) { return clip(s, y, true); }
    private static float[] clipBelow(float[] s, float y) { return clip(s, y, false); }

    /** Sutherland-Hodgman clip to a horizontal half-plane (vertices ON lines stay in). */
    private static float[] clip(float[] s, float limit, boolean keepAbove) {
        int n = s.length / 2;
        // A convex outline crosses a line at most twice, so the clip adds at most two corners (4
        // floats).
        float[] out = new float[s.length + 4];
        int m = 0;
        for (int i = 0; i < n; i++) {
            float x0 = s[2 * i], y0 = s[2 * i + 1];
            float x1 = s[2 * ((i + 1) % n)], y1 = s[2 * ((i + 1) % n) + 1];
            // Corners exactly on the line count as inside for both sides, so neighbouring bands
            // share their cut edge.
            boolean in0 = keepAbove ? y0 <= limit : y0 >= limit;
            boolean in1 = keepAbove ? y1 <= limit : y1 >= limit;
            if (in0) { out[m++] = x0; out[m++] = y0; }
            if (in0 != in1) {
                // in0 and in1 differ only when y0 and y1 lie on opposite sides of the limit, so y1
                // - y0 is never 0 here.
                float t = (limit - y0) / (y1 - y0);
                out[m++] = x0 + (x1 - x0) * t;
                out[m++] = limit;
            }
        }
        return Arrays.copyOf(out, m);
    }

    /**
     * Side-wall segments along the outline, each edge cut where it crosses a
     * row line. Sextets: the two endpoints, ordered consistently against the
     * normal, then the outward unit normal.
     */
    private static float[] buildWalls(float[] shape) {
        int n = shape.length / 2;
        // Centroid of the corners, used to point each normal outward.
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += shape[2 * i] / n;
            cy += shape[2 * i + 1] / n;
        }
        // 6 floats per segment. An edge crossing all seven row lines splits into 8 segments,
        // within the 9 reserved.
        float[] out = new float[6 * n * 9]; // room for every edge's segments
        int m = 0;
        for (int i = 0; i < n; i++) {
            float ax = shape[2 * i], ay = shape[2 * i + 1];
            float bx = shape[2 * ((i + 1) % n)], by = shape[2 * ((i + 1) % n) + 1];
            float dx = bx - ax, dy = by - ay;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-5F) continue; // zero-length edge
            // Edge normal, flipped to point away from the centroid.
            float nx = -dy / len, ny = dx / len;
            float rx = (ax + bx) / 2 - cx, ry = (ay + by) / 2 - cy;
            // For a convex outline the corner average lies inside, so the normal points outward
            // when it faces away from that point.
            if (nx * rx + ny * ry < 0) { nx = -nx; ny = -ny; }
            float[] rows = rowsCrossing(Math.min(ay, by), Math.max(ay, by));
            // Edge parameters 0..1 at the ends and at each row crossing.
            float[] ts = new float[rows.length + 2];
            ts[0] = 0;
            // Rows are non-empty only when ay and by differ by more than the margin, so dy is
            // never 0 in this division.
            for (int i2 = 0; i2 < rows.length; i2++) ts[i2 + 1] = (rows[i2] - ay) / dy;
            ts[rows.length + 1] = 1;
            // When dy is negative the row parameters come out in decreasing order.
            Arrays.sort(ts);
            for (int s = 1; s < ts.length; s++) {
                float x1 = ax + dx * ts[s - 1], y1 = ay + dy * ts[s - 1];
                float x2 = ax + dx * ts[s], y2 = ay + dy * ts[s];
                if (Math.abs(ts[s] - ts[s - 1]) < 1e-6F) continue;
                // The endpoints are swapped so that every sextet runs the same way relative to its
                // outward normal, whichever direction the edge was walked.
                boolean keep = (x2 - x1) * ny - (y2 - y1) * nx < 0; // consistent order against the normal
                out[m++] = keep ? x2 : x1;
                out[m++] = keep ? y2 : y1;
                out[m++] = keep ? x1 : x2;
                out[m++] = keep ? y1 : y2;
                out[m++] = nx;
                out[m++] = ny;
            }
        }
        return Arrays.copyOf(out, m);
    }

    /** The outline with non-positive signed area, reversing the corner order if needed. */
    private static float[] clockwise(float[] s) {
        // Already non-positive: a copy is returned, so the caller never gets the plate's own
        // array.
        if (area(s) <= 0) return s.clone();
        float[] out = new float[s.length];
        int n = s.length / 2;
        for (int i = 0; i < n; i++) {
            out[2 * i] = s[2 * (n - 1 - i)];
            out[2 * i + 1] = s[2 * (n - 1 - i) + 1];
        }
        return out;
    }

    // ---- rig points ----

    /** Validates the plates and builds the rig; throws on the first invalid one. */
    public static CapePlates of(List<Plate> plates) {
        // An empty list is rejected as well as one over 32.
        if (plates.isEmpty() || plates.size() > MAX_PLATES)
            throw new IllegalArgumentException("plates needs 1..32 entries, found " + plates.size());
        for (Plate p : plates) {
            String error = validationError(p);
            if (error != null) throw new IllegalArgumentException(error);
        }
        // Every plate is validated before any geometry is built.
        return new CapePlates(plates.toArray(new Plate[0]));
    }

    private CapePlates(Plate[] plates) {
        this.plates = plates;
        this.quads = new float[plates.length][];
        this.walls = new float[plates.length][];
        boolean lag = false, sway = false;
        // Starting at the classic cape box (x 0..10, y 0..16) keeps bounds from ever shrinking
        // below it.
        float minX = 0, maxX = 10, maxY = 16;
        for (int i = 0; i < plates.length; i++) {
            // Fan and wall math assume one winding, whatever order the file gave.
            float[] shape = clockwise(plates[i].shape); // fan/wall math expects one winding
            quads[i] = plates[i].ridge > 0 // a ridge splits the card in two
                ? ridgeQuads(shape, plates[i].rect[0] + plates[i].rect[2] / 2) : buildQuads(shape);
            walls[i] = buildWalls(shape);
            lag |= plates[i].lag > 0;
            // Any animation source counts as swaying, including bloom, shake and spin.
            sway |= plates[i].swayAmplitude > 0 || plates[i].bloom != null || plates[i].shake != null
                || plates[i].spin != null;
            float[] r = plates[i].rect;
            minX = Math.min(minX, r[0]);
            maxX = Math.max(maxX, r[0] + r[2]);
            maxY = Math.max(maxY, r[1] + r[3]);
        }
        this.lags = lag;
        this.sways = sway;
        this.minX = minX;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int count() { return plates.length; }

    /** X of the plate rect's center. */
    public float centerX(int plate) { return plates[plate].rect[0] + plates[plate].rect[2] / 2; }

    /** Half of the plate rect's width. */
    public float halfWidth(int plate) { return plates[plate].rect[2] / 2; }

    /** The plate itself. */
    public Plate plate(int plate) { return plates[plate]; }

    /** Front-face fan quads of the outline: 8 floats (4 x,y corners) each. */
    public float[] quads(int plate) { return quads[plate]; }

    /** Side-wall segments: ax,ay,bx,by,nx,ny per segment. */
    public float[] walls(int plate) { return walls[plate]; }

    public boolean lags() { return lags; }

    public boolean sways() { return sways; }

    /** {minX, maxX, maxY} of all plates, never smaller than the classic cape. */
    public float[] bounds() { return new float[] {minX, maxX, maxY}; }

    // ---- per-frame animated derivations ----

    /** Cape-plane Z offset for a point at height y on the plate, from its animated tilt. */
    public float depthAt(int plate, float y, double seconds) {
        Plate p = plates[plate];
        float degrees = p.tilt;
        if (p.swayAmplitude > 0) {
            double cycle = seconds / p.swayPeriod + p.swayPhase;
            // Only the fractional cycle goes into the sine, which keeps its argument small for
            // large wall-clock times.
            degrees += p.swayAmplitude * (float) Math.sin(2 * Math.PI * (cycle - Math.floor(cycle)));
        }
        if (p.bloom != null) degrees += p.bloom.tilt * p.bloom.at(seconds);
        if (p.shake != null) degrees += p.shake.degreesAt(seconds);
        // Tilt can sum past 90 (75 base + 30 sway + 30 bloom + 10 shake = 145), where the tangent
        // blows up. tan 80 is about 5.67.
        degrees = Math.max(-80, Math.min(80, degrees)); // keeps the tangent bounded
        // Points above the plate's top edge get no tilt offset, only the base depth.
        float below = Math.max(0, y - p.rect[1]);
        // Example: depth 0.5, tilt 45, a point 4 units below the top gives 4.5.
        return p.depth + below * (float) Math.tan(Math.toRadians(degrees));
    }

    /** Writes the animated rigid shift (model units, x then y) into out. */
    public void shiftAt(int plate, double seconds, float[] out) {
        Bloom b = plates[plate].bloom;
        // The intensity is evaluated once and scales both axes.
        float e = b == null ? 0 : b.at(seconds);
        out[0] = b == null ? 0 : b.shiftX * e;
        out[1] = b == null ? 0 : b.shiftY * e;
    }

    /**
     * Lag for a point at height y: 0 at the plate's top edge, rising linearly
     * to the plate's full lag at its bottom edge.
     */
    public float lagAt(int plate, float y) {
        Plate p = plates[plate];
        if (p.lag <= 0) return 0;
        // rect height is at least MIN_SIZE, so this never divides by zero. Example: lag 0.6, rect
        // y 2 height 8, y 6 gives 0.3.
        return p.lag * Math.max(0, Math.min(1, (y - p.rect[1]) / p.rect[3]));
    }

    /** Whether a point lies inside the plate's shape. */
    public boolean contains(int plate, float x, float y) {
        float[] s = plates[plate].shape;
        int n = s.length / 2;
        float sign = 0;
        for (int i = 0; i < n; i++) {
            float ax = s[2 * i], ay = s[2 * i + 1];
            float bx = s[2 * ((i + 1) % n)], by = s[2 * ((i + 1) % n) + 1];
            float cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            // Only consistent signs are required, so either winding works. Points on an edge line
            // do not decide and count as inside.
            if (cross != 0) {
                if (sign != 0 && Math.signum(cross) != sign) return false;
                sign = Math.signum(cross);
            }
        }
        return true;
    }

    /** Writes the UV for a point on the plate into out. */
    public void uvAt(int plate, float x, float y, float[] out) {
        Plate p = plates[plate];
        // Example: rect x 2 width 4 and uv u 46 width 8 put x 3 at u 48. Points outside the rect
        // clamp to the uv edge.
        out[0] = p.uv[0] + Math.max(0, Math.min(1, (x - p.rect[0]) / p.rect[2])) * p.uv[2];
        out[1] = p.uv[1] + Math.max(0, Math.min(1, (y - p.rect[1]) / p.rect[3])) * p.uv[3];
    }

    /** Plate indices sorted by increasing depth. */
    public int[] paintOrder() {
        Integer[] order = new Integer[plates.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // The object sort is stable, so plates of equal depth keep their list order. It uses base
        // depth only, not animated depth.
        Arrays.sort(order, (a, b) -> Float.compare(plates[a].depth, plates[b].depth));
        int[] out = new int[order.length];
        for (int i = 0; i < out.length; i++) out[i] = order[i];
        return out;
    }
}
