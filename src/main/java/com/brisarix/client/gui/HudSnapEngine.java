/*
 * Computes snap offsets for a dragged rectangle or point against the screen edges and centre and
 * the edges and centres of other rectangles. Each axis is solved separately: axisTargets lists
 * candidate lines, then the best-axis search picks the closest candidate within the threshold and
 * returns the shift plus the line to draw as a guide.
 */
package com.brisarix.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Pure snapping against screen edges, screen centres and element edges and centres. */
public final class HudSnapEngine {
    /**
     * Centres use integer division; x 10 with width 5 gives centerX 12.
     */
    public record Rect(int x, int y, int width, int height) {
        int centerX() { return x + width / 2; }
        int centerY() { return y + height / 2; }
        int right() { return x + width; }
        int bottom() { return y + height; }
    }

    /**
     * A guide is null on an axis that did not snap; the position is then unchanged on that axis.
     */
    public record Result(int x, int y, Integer guideX, Integer guideY) {}
    public record PointResult(double x, double y,
                              Integer guideX, Integer guideY) {}

    private HudSnapEngine() {}

    public static Result snap(Rect moving, int screenWidth, int screenHeight,
                              List<Rect> others, int threshold) {
        // The x axis uses left, centre and right lines, the y axis top, centre and bottom.
        List<Integer> xTargets = axisTargets(screenWidth, others, true);
        List<Integer> yTargets = axisTargets(screenHeight, others, false);
        AxisResult x = bestRectAxis(moving.x(), moving.centerX(), moving.right(), xTargets, threshold);
        AxisResult y = bestRectAxis(moving.y(), moving.centerY(), moving.bottom(), yTargets, threshold);
        return new Result(moving.x() + x.delta(), moving.y() + y.delta(), x.guide(), y.guide());
    }

    /**
     * Snap a single point drag to the same screen edges, screen centre
     * and element edges used by rectangular HUD modules.
     */
    public static PointResult snapPoint(double x, double y, int screenWidth, int screenHeight,
                                        List<Rect> others, int threshold) {
        AxisResult snappedX = bestPointAxis(x, axisTargets(screenWidth, others, true), threshold);
        AxisResult snappedY = bestPointAxis(y, axisTargets(screenHeight, others, false), threshold);
        return new PointResult(x + snappedX.delta(), y + snappedY.delta(),
                               snappedX.guide(), snappedY.guide());
    }

    private static List<Integer> axisTargets(int screenSize, List<Rect> others, boolean horizontal) {
        List<Integer> targets = new ArrayList<>();
        // Screen targets come first, so in a tie they win over element lines, because later equal
        // distances are not taken.
        targets.add(0); targets.add(screenSize / 2); targets.add(screenSize);
        for (Rect other : others) {
            targets.add(horizontal ? other.x() : other.y());
            targets.add(horizontal ? other.centerX() : other.centerY());
            targets.add(horizontal ? other.right() : other.bottom());
        }
        return targets;
    }

    private record AxisResult(int delta, Integer guide) {}

    private static AxisResult bestRectAxis(int start, int center, int end,
                                           List<Integer> targets, int threshold) {
        int bestDelta = 0;
        // Starting just above the threshold means only distances up to the threshold are accepted.
        int bestDistance = threshold + 1;
        Integer bestGuide = null;
        for (int target : targets) {
            // Each target is tried against the left, centre and right anchors. Example: x 197,
            // width 10, target 200 gives deltas 3, -2 and -7; the centre's distance 2 wins, so x
            // becomes 195 and the guide is 200.
            for (int anchor : new int[] { start, center, end }) {
                int delta = target - anchor;
                int distance = Math.abs(delta);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestDelta = delta;
                    bestGuide = target;
                }
            }
        }
        // When nothing came within the threshold, the axis is left where it was and gets no guide.
        return bestDistance <= threshold
            ? new AxisResult(bestDelta, bestGuide)
            : new AxisResult(0, null);
    }

    private static AxisResult bestPointAxis(double point, List<Integer> targets, int threshold) {
        int bestDelta = 0;
        double bestDistance = threshold + 1.0;
        Integer bestGuide = null;
        for (int target : targets) {
            double delta = target - point;
            // The distance is compared exactly, but the stored delta is rounded to a whole unit.
            if (Math.abs(delta) < bestDistance) {
                bestDistance = Math.abs(delta);
                bestDelta = (int) Math.round(delta);
                bestGuide = target;
            }
        }
        return bestDistance <= threshold
            ? new AxisResult(bestDelta, bestGuide)
            : new AxisResult(0, null);
    }
}
