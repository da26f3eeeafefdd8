/*
 * Turns a CrosshairsModule's settings and a spread value into crosshair rectangles in logical
 * pixels around the origin. Each build call clears and refills two reusable lists: fills, and
 * outlines that grow the same shapes by the outline thickness on every side, so a caller can draw
 * outlines first. Cross and T-shape add bars per enabled line set, Circle adds a computed ring,
 * and Dot or the center-dot setting adds a square. extent measures the fills after build so
 * indicators can be placed clear of the drawn marks.
 */
package com.brisarix.client.modules.visual;

import java.util.Arrays;

/**
 * Pure crosshair geometry: the fill and outline rectangles the HUD shapes draw, produced in
 * logical pixels around the origin, with no GUI-context dependency.
 */
public final class CrosshairGeometry {
    public final Rects fills = new Rects();
    public final Rects outlines = new Rects();

    public void build(CrosshairsModule module, int spread) {
        fills.clear();
        outlines.clear();

        String shape = module.shape().getValue();
        // Zero turns off every outline rectangle, since box and ring only emit outlines when this
        // is positive.
        int outline = module.outline().getValue() ? px(module.outlineThickness().getValue()) : 0;
        float outlineAlpha = module.outlineOpacity().getValue().floatValue();
        boolean lines = "Cross".equals(shape) || "T-shape".equals(shape);
        boolean top = !"T-shape".equals(shape);

        if (lines && module.innerLines().getValue()) {
            // Spread is added to the offset, so dynamic spread pushes the bars outward without
            // changing their length.
            lines(px(module.innerLength().getValue()), px(module.innerThickness().getValue()),
                px(module.innerOffset().getValue()) + spread, top, module.innerOpacity().getValue().floatValue(),
                outline, outlineAlpha);
        }
        if (lines && module.outerLines().getValue()) {
            lines(px(module.outerLength().getValue()), px(module.outerThickness().getValue()),
                px(module.outerOffset().getValue()) + spread, top, module.outerOpacity().getValue().floatValue(),
                outline, outlineAlpha);
        }
        if ("Circle".equals(shape)) {
            int radius = px(module.circleRadius().getValue()) + spread;
            int thickness = px(module.circleThickness().getValue());
            ring(fills, radius, thickness, 1.0F);
            if (outline > 0) {
                // The outline ring starts outline pixels inside and is thicker by outline on both
                // sides; radius 5, thickness 1, outline 1 gives radius 4, thickness 3, covering
                // distances [3.5, 6.5).
                ring(outlines, radius - outline, thickness + outline * 2, outlineAlpha);
            }
        }
        if ("Dot".equals(shape) || module.centerDot().getValue()) {
            int size = px(module.centerDotThickness().getValue());
            // For size 2 start is 0, giving the box 0..2; for size 3 it is -1, giving -1..2.
            int start = start(size);
            box(start, start, start + size, start + size,
                module.centerDotOpacity().getValue().floatValue(), outline, outlineAlpha);
        }
    }

    /**
     * The largest distance from the origin reached by any fill rectangle, in logical pixels; used
     * to size crosshair indicators.
     */
    public int extent() {
        int extent = 0;
        for (int i = 0; i < fills.count; i++) {
            // Right and bottom bounds are exclusive, so the last covered pixel is x1 - 1; a box
            // from -1 to 2 has extent 1.
            extent = Math.max(extent, Math.max(
                Math.max(-fills.x0(i), fills.x1(i) - 1),
                Math.max(-fills.y0(i), fills.y1(i) - 1)));
        }
        return extent;
    }

    /** Start coordinate of a bar centred on the origin; even thicknesses extend one pixel further positive. */
    public static int start(int thickness) {
        // Thickness 1 gives 0, thickness 3 gives -1 (pixels -1..1), and thickness 4 also gives -1
        // (pixels -1..2).
        return -((thickness - 1) / 2);
    }

    private void lines(int length, int thickness, int offset, boolean top, float alpha,
        int outline, float outlineAlpha) {
        if (length <= 0) {
            return;
        }
        // a..b is the bar's cross-section; with thickness 1 and offset 2, a=0, b=1, near=3 and
        // far=-2, so the right bar starts at pixel 3 and the left bar ends at pixel -3, leaving
        // two empty pixels on each side.
        int a = start(thickness);
        int b = a + thickness;
        int near = b + offset;
        int far = a - offset;
        box(near, a, near + length, b, alpha, outline, outlineAlpha); // Right.
        box(far - length, a, far, b, alpha, outline, outlineAlpha); // Left.
        box(a, near, b, near + length, alpha, outline, outlineAlpha); // Bottom.
        if (top) {
            // Negative y is the top bar; T-shape skips it.
            box(a, far - length, b, far, alpha, outline, outlineAlpha);
        }
    }

    private void box(int x0, int y0, int x1, int y1, float alpha, int outline, float outlineAlpha) {
        fills.add(x0, y0, x1, y1, alpha);
        if (outline > 0) {
            outlines.add(x0 - outline, y0 - outline, x1 + outline, y1 + outline, outlineAlpha);
        }
    }

    /**
     * Adds a pixel ring centred on the origin: in each row, the pixels whose distance from the
     * origin lies in [radius - 0.5, radius + thickness - 0.5) become one span, or two mirrored
     * spans when the row does not cross the centre column.
     */
    public static void ring(Rects out, int radius, int thickness, float alpha) {
        // Clamped because the outline ring subtracts the outline width and can go negative.
        radius = Math.max(0, radius);
        double inner = radius - 0.5D;
        double outer = radius + thickness - 0.5D;
        int reach = radius + thickness;
        // Only x >= 0 is scanned; the ring is symmetric, so the left half is mirrored from it.
        for (int y = -reach; y <= reach; y++) {
            int first = -1;
            int last = -1;
            // For x >= 0 the distance grows with x, so the hits in a row form one run from first
            // to last.
            for (int x = 0; x <= reach; x++) {
                double distance = Math.sqrt(x * (double) x + y * (double) y);
                if (distance >= inner && distance < outer) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            if (first < 0) {
                continue;
            }
            // With radius 2 and thickness 1, row y=2 hits x=0 and x=1, giving the span [-1, 2);
            // row y=0 hits only x=2, giving [2, 3) and [-2, -1).
            if (first == 0) {
                // The row covers the centre column, so one span holds both halves.
                out.add(-last, y, last + 1, y + 1, alpha);
            } else {
                out.add(first, y, last + 1, y + 1, alpha);
                out.add(-last, y, -first + 1, y + 1, alpha);
            }
        }
    }

    /**
     * Growable list stored as a flat int array holding four bounds per rectangle, with a parallel
     * alpha array; bounds is always four times the alpha capacity.
     */
    public static final class Rects {
        private int[] bounds = new int[256];
        private float[] alphas = new float[64];
        private int count;

        public void clear() {
            // Keeps the arrays and only resets the count, so rebuilding each frame reuses the
            // storage.
            count = 0;
        }

        public void add(int x0, int y0, int x1, int y1, float alpha) {
            // Both arrays double together when the alpha array is full, keeping the four-to-one
            // ratio.
            if (count == alphas.length) {
                bounds = Arrays.copyOf(bounds, bounds.length * 2);
                alphas = Arrays.copyOf(alphas, alphas.length * 2);
            }
            int i = count * 4;
            bounds[i] = x0;
            bounds[i + 1] = y0;
            bounds[i + 2] = x1;
            bounds[i + 3] = y1;
            alphas[count++] = alpha;
        }

        public int count() {
            return count;
        }

        public int x0(int i) {
            return bounds[i * 4];
        }

        public int y0(int i) {
            return bounds[i * 4 + 1];
        }

        public int x1(int i) {
            return bounds[i * 4 + 2];
        }

        public int y1(int i) {
            return bounds[i * 4 + 3];
        }

        public float alpha(int i) {
            return alphas[i];
        }
    }

    /**
     * Rounds a setting to whole pixels, half up: 2.5 gives 3.
     */
    static int px(double value) {
        return (int) Math.round(value);
    }
}
