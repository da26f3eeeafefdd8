/*
 * Samples a looping track of keys, each holding stride channels, at any time in seconds. Times are
 * folded into one period and keys are indexed cyclically, so the spline runs smoothly through the
 * seam from the last key back to the first.
 */
package com.brisarix.client.cosmetics.cape;

/**
 * Periodic keyframe curve, interpolated with a cubic Hermite spline whose tangents
 * come from the neighbouring keys.
 */
final class CapeKeyCurve {
    private final float period;
    /**
     * times must ascend within [0, period) for the binary search; values holds stride channels per
     * key, stored key by key.
     */
    private final float[] times;
    private final float[] values;
    private final int stride;

    CapeKeyCurve(float period, float[] times, float[] values, int stride) {
        this.period = period;
        this.times = times;
        this.values = values;
        this.stride = stride;
    }

    int keyCount() {
        return times.length;
    }

    float at(double seconds, int channel) {
        return (float) exact(seconds, channel);
    }

    void at(double seconds, float[] out) {
        double t = wrap(seconds);
        int i = segment(t);
        for (int c = 0; c < stride; c++) out[c] = (float) value(i, t, c);
    }

    double exact(double seconds, int channel) {
        double t = wrap(seconds);
        return value(segment(t), t, channel);
    }

    void exact(double seconds, double[] out) {
        double t = wrap(seconds);
        int i = segment(t);
        for (int c = 0; c < stride; c++) out[c] = value(i, t, c);
    }

    /**
     * Folds negative times into range as well: with period 4, -1 s becomes 3.
     */
    private double wrap(double seconds) {
        return ((seconds % period) + period) % period;
    }

    /**
     * Finds the last key at or before t, or -1 when t lies before the first key. value treats -1
     * as the segment from the last key across the seam.
     */
    private int segment(double t) {
        int lo = 0, hi = times.length - 1, i = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= t) {
                i = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        return i;
    }

    /**
     * Indices outside 0..n-1 shift by whole periods: index -1 is the last key minus one period,
     * and index n is the first key plus one period.
     */
    private double time(int k) {
        int n = times.length;
        return times[Math.floorMod(k, n)] + (double) Math.floorDiv(k, n) * period;
    }

    private double key(int k, int channel) {
        return values[Math.floorMod(k, times.length) * stride + channel];
    }

    private double value(int i, double t, int channel) {
        double t0 = time(i - 1), t1 = time(i), t2 = time(i + 1), t3 = time(i + 2);
        double p0 = key(i - 1, channel), p1 = key(i, channel), p2 = key(i + 1, channel), p3 = key(i + 2, channel);
        double d = t2 - t1;
        double u = Math.max(0, Math.min(1, (t - t1) / d));
        double m1 = (p2 - p0) / (t2 - t0), m2 = (p3 - p1) / (t3 - t1);
        double u2 = u * u, u3 = u2 * u;
        return (2 * u3 - 3 * u2 + 1) * p1 + (u3 - 2 * u2 + u) * d * m1
            + (-2 * u3 + 3 * u2) * p2 + (u3 - u2) * d * m2;
    }
}
