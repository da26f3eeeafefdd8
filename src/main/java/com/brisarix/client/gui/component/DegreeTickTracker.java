/*
 * Counts how many whole degrees a rotation angle has moved since the previous call, taking the
 * shorter way around the circle. The first call after construction or reset only records a
 * baseline and returns 0.
 */
package com.brisarix.client.gui.component;

/** Turns continuous preview rotation into one tick per displayed whole degree. */
public final class DegreeTickTracker {

    private Integer lastDegree;

    public int update(double rotationDegrees) {
        // Flooring comes before the modulo, so -0.5 degrees becomes 359, not 0.
        int degree = Math.floorMod((int) Math.floor(rotationDegrees), 360);
        if (lastDegree == null) {
            lastDegree = degree;
            return 0;
        }

        // Wrapping into ±180 takes the short way: going from 359 to 2 gives -357, which is
        // adjusted to 3.
        int delta = degree - lastDegree;
        if (delta > 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        lastDegree = degree;
        return Math.abs(delta);
    }

    public void reset() {
        lastDegree = null;
    }
}
