package com.brisarix.client.cosmetics.cape;

/**
 * View-dependent depth for a cape surface: a parallax shift scaled by depth, and a strength
 * that moves from the direct to the grazing value as the view turns away from the normal.
 */
public record CapeViewDepth(float depth, float direct, float grazing, float from, float to, float side) {

    public static final float MAX_DEPTH = 8.0F;
    public static final float MIN_FACING = 0.30F;
    public static final float MAX_SHIFT_FACTOR = 2.5F;

    /** A view direction straight along the surface normal: (0, 0, 1). */
    public static final float[] HEAD_ON = {0.0F, 0.0F, 1.0F};

    /** Returns an error message for invalid values, or null when they are valid. */
    public static String validationError(float depth, float direct, float grazing, float from,
            float to, float side) {
        // The record constructor does not call this. The negated comparisons also reject NaN, and
        // to - from >= 0.05 keeps the smoothstep divisor nonzero.
        if (!Float.isFinite(depth) || Math.abs(depth) > MAX_DEPTH) {
            return "depth must be between -" + MAX_DEPTH + " and " + MAX_DEPTH + " cape pixels";
        }
        if (!(direct >= 0.0F && direct <= 1.0F && grazing >= 0.0F && grazing <= 1.0F)) {
            return "direct and grazing strengths must be 0..1";
        }
        if (!(from >= 0.0F && to <= 1.0F && to - from >= 0.05F)) {
            return "the reveal range must satisfy 0 <= from, to <= 1 and to - from >= 0.05";
        }
        if (!(side >= -1.0F && side <= 1.0F)) {
            return "side must be -1..1";
        }
        return null;
    }

    public float strength(float vs, float vt, float vn) {
        float facing = Math.min(1.0F, Math.abs(vn));
        // Reveal rises from 0 where 1 - |vn| = from to 1 at to. For valid values a head-on view
        // yields exactly direct.
        float reveal = smoothstep(from, to, 1.0F - facing);
        if (side != 0.0F && reveal > 0.0F) {
            // side favours views leaning toward positive vs (+1) or negative vs (-1).
            float lateral = (float) Math.sqrt(vs * vs + vt * vt);
            float toward = lateral < 0.0001F ? 0.0F : Math.signum(side) * vs / lateral;
            float weight = smoothstep(-0.30F, 0.60F, toward);
            // With side 1, a view along -vs gives toward -1, weight 0 and no reveal.
            reveal *= 1.0F + (weight - 1.0F) * Math.abs(side);
        }
        return direct + (grazing - direct) * reveal;
    }

    public void shift(float vs, float vt, float vn, float[] out) {
        if (depth == 0.0F) {
            out[0] = 0.0F;
            out[1] = 0.0F;
            return;
        }
        // Example: depth 2, vs 1, vn 0 gives scale 6.67 and x -6.67, which is clamped to length 5.
        // out needs two floats.
        float scale = depth / Math.max(MIN_FACING, Math.abs(vn));
        float x = -vs * scale;
        float y = -vt * scale;
        float limit = Math.abs(depth) * MAX_SHIFT_FACTOR;
        float length = (float) Math.sqrt(x * x + y * y);
        if (length > limit) {
            x *= limit / length;
            y *= limit / length;
        }
        out[0] = x;
        out[1] = y;
    }

    public static void registerToYaw(float vs, float vt, float vn, float minView, float maxView, float[] out) {
        // The result is a unit vector in the vs-vn plane with the angle clamped to the view range.
        // out needs three floats.
        double yaw = Math.atan2(vs, Math.max(1.0e-4, Math.abs(vn)));
        yaw = Math.max(minView, Math.min(maxView, yaw));
        out[0] = (float) Math.sin(yaw);
        out[1] = 0.0F;
        out[2] = (float) Math.cos(yaw);
    }

    public float headOn() {
        return strength(HEAD_ON[0], HEAD_ON[1], HEAD_ON[2]);
    }

    private static float smoothstep(float min, float max, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - min) / (max - min)));
        return t * t * (3.0F - 2.0F * t);
    }
}
