package com.brisarix.client.cosmetics.cape;

import java.util.List;

/**
 * A sprite flipbook placed over the cape face: frames cut from a grid sheet and played as a loop
 * on flat patches at fixed points, optionally crossfaded and optionally reacting to the wearer's
 * motion.
 *
 * <p>Space: {@code at} is in face pixels ({@code x} right, {@code y} down), {@code size} in world
 * pixels; {@code pivot} is a [0,1] fraction of the patch.</p>
 */
public record CapeFlipbookLayer(
        int cols,
        int rows,
        /** Frames used, at most {@code cols * rows}. */
        int frames,
        /** Frames per second. */
        double fps,
        /** Whether the layer blends additively. */
        boolean additive,
        /** Whether consecutive frames are crossfaded; doubles the quads. */
        boolean crossfade,
        /** [u0, v0, u1, v1] normalized sheet crop. */
        double[] sprite,
        List<Patch> patches,
        /** The owning cape's face width/height. */
        float aspect,
        /** Motion reaction, or null for rigid patches. */
        React react
) {

    /** Validation limits. */
    public static final int MAX_GRID = 16;
    public static final int MAX_PATCHES = 16;
    /**
     * This limit is checked against the cape-wide total. One layer holds at most 16 patches × 2 =
     * 32 quads.
     */
    public static final int MAX_CAPE_QUADS = 128;
    public static final double MIN_FPS = 0.1;
    public static final double MAX_FPS = 60;
    public static final double MIN_AT_X = -2;
    public static final double MAX_AT_X = 12;
    public static final double MIN_AT_Y = -2;
    public static final double MAX_AT_Y = 18;
    public static final double MIN_SIZE = 0.05;
    public static final double MAX_SIZE = 16;
    public static final double MAX_DEG = 360;
    public static final double MIN_SPEED = 0.1;
    public static final double MAX_SPEED = 4;
    public static final double DEFAULT_PIVOT_X = 0.5;
    public static final double DEFAULT_PIVOT_Y = 1.0;
    public static final double MAX_DEPTH = 4.0;

    public CapeFlipbookLayer {
        // List.copyOf throws on a null list or element, so patches() is never null.
        patches = List.copyOf(patches);
    }

    /** Constructor for rigid patches (no reaction). */
    public CapeFlipbookLayer(int cols, int rows, int frames, double fps, boolean additive,
                             boolean crossfade, double[] sprite, List<Patch> patches, float aspect) {
        // A null react leaves the patches rigid.
        this(cols, rows, frames, fps, additive, crossfade, sprite, patches, aspect, null);
    }

    /**
     * How patches react to the wearer's motion: {@code tilt} and {@code stretch} grow with the
     * forward fraction, {@code sway} (degrees) with the signed side fraction.
     */
    public record React(
            double tilt,
            double stretch,
            double sway,
            /** The smoothing time constant in seconds. */
            double ease
    ) {

        /**
         * The tilt limit stays below 90 degrees so that tan(tilt) in pose stays finite.
         */
        public static final double MAX_TILT = 80;
        public static final double MAX_SWAY = 45;
        public static final double MIN_EASE = 0.05;
        public static final double MAX_EASE = 2;
        public static final double DEFAULT_EASE = 0.35;
        /** The speed at which the reaction is full. */
        public static final float FULL_SPEED = 5.6F;
        /** A frame longer than this many seconds jumps straight to the target. */
        public static final float MAX_EASE_STEP = 0.5F;
        /** Floats written by {@link #pose}: {@code {scale, cos(sway), sin(sway), cos(tilt), tan(tilt)}}. */
        public static final int POSE_FLOATS = 5;

        /**
         * 16 × 5.6 = 89.6 is the speed, in the units forward and side receive, at which the
         * reaction is full.
         */
        private static final float FULL_SPEED_PIXELS = 16 * FULL_SPEED;

        public String validationError() {
            if (!in(tilt, 0, MAX_TILT)) return "react.tilt must be 0..80 degrees";
            if (!in(stretch, 0, 1)) return "react.stretch must be 0..1";
            if (!in(sway, 0, MAX_SWAY)) return "react.sway must be 0..45 degrees";
            if (!in(ease, MIN_EASE, MAX_EASE))
                return "react.ease must be 0.05..2 seconds";
            return null;
        }

        /** The forward fraction, 0..1, from a backward speed (negative is forward). */
        public static float forward(float back) {
            // Negative back means forward motion. For example, back = -44.8 gives 0.5, and any
            // backward motion clamps to 0.
            return Math.max(0, Math.min(1, -back / FULL_SPEED_PIXELS));
        }

        /** The signed side fraction, -1..1. */
        public static float side(float right) {
            // Clamped so that faster sideways motion cannot lean past full sway.
            return Math.max(-1, Math.min(1, right / FULL_SPEED_PIXELS));
        }

        /**
         * Exponential smoothing of {@code value} toward {@code target} with time constant
         * {@code ease} seconds; a non-positive or overlong step jumps straight to the target.
         */
        public static float smooth(float value, float target, float dt, float ease) {
            // !(dt > 0) also catches NaN. A step longer than 0.5 s, such as after a stall, snaps
            // straight to the target instead of easing.
            if (!(dt > 0) || dt > MAX_EASE_STEP) return target;
            // The fraction of the gap closed is 1 - e^(-dt/ease), about 63% when dt equals ease.
            // Two half steps close the same total as one full step, so frame rate does not change
            // the curve.
            return value + (target - value) * (1 - (float) Math.exp(-dt / ease));
        }

        /**
         * Writes the pose for the given fractions into {@code out}:
         * {@code {scale, cos(sway), sin(sway), cos(tilt), tan(tilt)}}.
         */
        public void pose(float forward, float side, float[] out) {
            // Sway follows the signed side fraction; tilt and stretch follow only the forward
            // fraction.
            double lean = Math.toRadians(sway * side);
            double angle = Math.toRadians(tilt * forward);
            // With stretch 0.5 at full forward, scale is 1.5.
            out[0] = (float) (1 + stretch * forward);
            out[1] = (float) Math.cos(lean);
            out[2] = (float) Math.sin(lean);
            // cos(tilt) is the foreshortening factor used in move, and tan(tilt) is the depth per
            // unit in tiltDepth. At 60 degrees they are 0.5 and about 1.73.
            out[3] = (float) Math.cos(angle);
            out[4] = (float) Math.tan(angle);
        }

        /**
         * Applies a pose to {@code count} vertices, {@code stride} floats apart, each starting
         * with its face x and y: the part past the anchor is stretched, everything is turned
         * about the anchor, and the part past it afterwards is foreshortened by the tilt.
         */
        public static void move(float[] vertices, int count, int stride,
                                float anchorX, float anchorY, float aspect,
                                float[] pose) {
            float scale = pose[0];
            float cosY = pose[1];
            float sinY = pose[2];
            float thickness = pose[3];
            for (int i = 0; i < count; i++) {
                int o = i * stride;
                float x = vertices[o] - anchorX;
                // Face y is multiplied by aspect so the rotation works in equal x and y units,
                // then divided back afterwards. anchorY is given in this scaled space.
                float y = vertices[o + 1] * aspect - anchorY;
                // Only the part past the anchor stretches, so the anchor row itself stays in
                // place.
                if (y > 0) y *= scale;
                float rx = x * cosY - y * sinY;
                float rz = x * sinY + y * cosY;
                // Foreshortening is applied after rotation, to the rotated offset.
                if (rz > 0) rz *= thickness;
                // Vertices are rewritten in place, and stride must be at least 2.
                vertices[o] = anchorX + rx;
                vertices[o + 1] = (anchorY + rz) / aspect;
            }
        }

        /**
         * The tilt's depth offset for a face point past the anchor; zero elsewhere.
         */
        public static float tiltDepth(float faceY, float anchorY, float aspect, float[] pose) {
            float y = faceY * aspect - anchorY;
            // Uses the unrotated, unstretched offset; points at or above the anchor get no depth.
            return y > 0 ? y * pose[4] : 0;
        }
    }

    /**
     * One patch: where it sits, its size and pivot, its rotation in degrees, its animation
     * phase and speed, whether the sheet is mirrored, its tint and alpha, and its depth off the
     * cape face in world pixels.
     */
    public record Patch(
            double atX,
            double atY,
            double width,
            double height,
            double pivotX,
            double pivotY,
            double degrees,
            double phase,
            double speed,
            boolean mirror,
            double red,
            double green,
            double blue,
            double alpha,
            double depth
    ) {
        /** A patch without depth. */
        public Patch(
                double atX,
                double atY,
                double width,
                double height,
                double pivotX,
                double pivotY,
                double degrees,
                double phase,
                double speed,
                boolean mirror,
                double red,
                double green,
                double blue,
                double alpha
        ) {
            // Depth 0 lays the patch flat on the cape face.
            this(atX, atY, width, height, pivotX, pivotY, degrees, phase, speed, mirror, red, green, blue, alpha, 0);
        }
    }

    /** Quads this layer draws: one per patch, two with crossfade. */
    public int quadCount() {
        // For example, 5 patches with crossfade draw 10 quads.
        return patches.size() * (crossfade ? 2 : 1);
    }

    /** Null when the layer is valid; otherwise the first violation. */
    public String validationError() {
        if (cols < 1 || cols > MAX_GRID || rows < 1 || rows > MAX_GRID)
            return "grid must be [cols, rows], whole numbers 1.." + MAX_GRID + " each";
        // cols * rows is only computed after the grid check, so it is at most 16 × 16 = 256
        // frames.
        if (frames < 1 || frames > cols * rows)
            return "frames must be a whole number 1.." + cols * rows + " (the grid's cells)";
        if (!in(fps, MIN_FPS, MAX_FPS))
            return "fps must be 0.1..60 frames per second";
        double[] s = sprite;
        if (s == null || !(s.length == 4 && s[0] >= 0 && s[0] < s[2] && s[2] <= 1
                && s[1] >= 0 && s[1] < s[3] && s[3] <= 1))
            return "sprite must be [u0, v0, u1, v1] with 0 <= u0 < u1 <= 1 and 0 <= v0 < v1 <= 1";
        if (patches.isEmpty() || patches.size() > MAX_PATCHES)
            return "patches must hold 1.." + MAX_PATCHES + " patches";
        if (aspect <= 0 || !Float.isFinite(aspect))
            return "the cape's aspect must be positive";
        // React is checked before the patches, and its messages carry no patch index.
        if (react != null) {
            String bad = react.validationError();
            if (bad != null) return bad;
        }
        for (int i = 0; i < patches.size(); i++) {
            String reason = patchError(patches.get(i));
            if (reason != null) return "patches[" + i + "]: " + reason;
        }
        return null;
    }

    /** Null when the patch is valid; otherwise its first violation. */
    private static String patchError(Patch p) {
        if (!in(p.atX, MIN_AT_X, MAX_AT_X) || !in(p.atY, MIN_AT_Y, MAX_AT_Y))
            return "at must be [x, y] face pixels with x -2..12 and y -2..18";
        if (!in(p.width, MIN_SIZE, MAX_SIZE) || !in(p.height, MIN_SIZE, MAX_SIZE))
            return "size must be [w, h] world pixels, each 0.05..16";
        if (!in(p.pivotX, 0, 1) || !in(p.pivotY, 0, 1))
            return "pivot must be [px, py] fractions, each 0..1";
        if (!in(p.degrees, -MAX_DEG, MAX_DEG))
            return "deg must be -360..360 degrees";
        if (!in(p.phase, 0, 1))
            return "phase must be 0..1";
        if (!in(p.speed, MIN_SPEED, MAX_SPEED))
            return "speed must be 0.1..4";
        if (!in(p.red, 0, 1) || !in(p.green, 0, 1) || !in(p.blue, 0, 1))
            return "color must be \"#rrggbb\"";
        if (!in(p.alpha, 0, 1))
            return "alpha must be 0..1";
        if (!in(p.depth, -4, 4))
            return "depth must be -4..4 world pixels";
        return null;
    }

    private static boolean in(double v, double lo, double hi) {
        return v >= lo && v <= hi; // false for NaN
    }
}
