/*
 * Checks StoreMotion, the scroll offset of the store grid, which moves toward a target on each
 * step and is clamped to [0, max], with max passed at every call. Wheel notches and glide set the
 * target. begin, drag and end let a pointer move the offset directly and may leave a fling that
 * coasts after release, while reset returns everything to zero. Pointer timestamps are
 * nanoseconds, while step takes seconds.
 */
package com.brisarix.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StoreMotionTest {
    private static final long MS = 1_000_000L;

    /** Runs frames at 60 a second, checking every frame that the offset stays in [0, max]. */
    private static void run(StoreMotion motion, double seconds, int max) {
        // The frame count is rounded, so 0.5 s runs 30 frames and 1 s runs 60, each one sixtieth
        // of a second long.
        for (int i = 0; i < Math.round(seconds * 60); i++) {
            motion.step(1 / 60.0, max);
            assertTrue(motion.position() >= 0 && motion.position() <= max, "offset " + motion.position());
        }
    }

    @Test
    void wheelGlidesToItsTargetAndStaysInsideItsRange() {
        StoreMotion motion = new StoreMotion();
        motion.wheel(1);
        motion.step(1 / 60.0, 500);
        // Eases rather than jumps.
        double firstFrame = motion.position();
        run(motion, 1, 500);
        // The length of one notch is measured rather than assumed, so the later checks hold
        // whatever notch size the class uses.
        double notch = motion.position();
        assertTrue(firstFrame > 0 && firstFrame < notch);

        // Notches add up, even before the earlier ones have landed.
        motion.wheel(1);
        motion.wheel(1);
        run(motion, 1, 500);
        assertEquals(3 * notch, motion.position());

        motion.wheel(100);
        run(motion, 2, 500);
        assertEquals(500, motion.position());
        // Notches past the end are not banked: one back leaves the end at once.
        motion.wheel(100);
        run(motion, 1, 500);
        motion.wheel(-1);
        run(motion, 1, 500);
        // The target was clamped to 500, not banked at 200 notches, so one notch back lands at 500
        // minus one notch.
        assertEquals(500 - notch, motion.position());

        motion.wheel(-100);
        run(motion, 2, 500);
        assertEquals(0, motion.position());
    }

    @Test
    void dragFollowsThePointerInsideItsRangeThenFlings() {
        StoreMotion motion = new StoreMotion();
        motion.begin(300, 0);
        motion.drag(280, 16 * MS, 400);
        // The offset moves opposite to the pointer: moving up from 300 to 280 scrolls down by 20.
        assertEquals(20, motion.position());
        motion.drag(-900, 32 * MS, 400);
        // Moving from 300 to -900 asks for 1200, which clamps to 400; moving down to 900 asks for
        // -600, which clamps to 0.
        assertEquals(400, motion.position());
        motion.drag(900, 48 * MS, 400);
        assertEquals(0, motion.position());

        // A quick upward swipe keeps going after release, slows, and comes to rest.
        motion.begin(300, 100 * MS);
        motion.drag(290, 116 * MS, 400);
        motion.drag(280, 132 * MS, 400);
        motion.end(140 * MS);
        run(motion, 0.5, 400);
        double coasting = motion.position();
        // The drag alone reached 20, so anything beyond that comes from the fling.
        assertTrue(coasting > 20);
        run(motion, 3, 400);
        double rest = motion.position();
        run(motion, 1, 400);
        assertEquals(rest, motion.position());

        // A fling that runs into the end stops there.
        motion.begin(300, 5_000 * MS);
        // Moving 200 px in 32 ms leaves a fling strong enough to run into 400.
        motion.drag(200, 5_016 * MS, 400);
        motion.drag(100, 5_032 * MS, 400);
        motion.end(5_040 * MS);
        run(motion, 3, 400);
        assertEquals(400, motion.position());
    }

    @Test
    void glideLandsExactlyOnItsTargetClampedToTheRange() {
        StoreMotion motion = new StoreMotion();
        motion.glide(300);
        run(motion, 1, 500);
        assertEquals(300, motion.position());
        motion.glide(900);
        run(motion, 1, 500);
        assertEquals(500, motion.position());
    }

    @Test
    void rules() {
        StoreMotion motion = new StoreMotion();
        motion.glide(300);
        run(motion, 1, 500);
        // A step of no time only clamps, e.g. after a rebuild shortened the range.
        motion.step(0, 100);
        // The glide had left the offset at 300; a zero-length step with max 100 pulls it to 100 at
        // once.
        assertEquals(100, motion.position());

        // A pointer that stopped before letting go flings nothing.
        motion.begin(200, 0);
        // A drag starts from the current offset, so moving up 50 from 200 takes the offset from
        // 100 to 150.
        motion.drag(150, 16 * MS, 500);
        // Release comes 484 ms after the last move, so the pointer counts as stopped.
        motion.end(500 * MS);
        run(motion, 1, 500);
        assertEquals(150, motion.position());

        // While a drag holds the offset, wheel and glide are ignored.
        motion.begin(200, 1_000 * MS);
        motion.wheel(5);
        motion.glide(0);
        run(motion, 1, 500);
        assertEquals(150, motion.position());
        // Ending a drag that never started is nothing, so a rebuild leaves a glide running.
        motion.end(1_100 * MS);
        motion.glide(0);
        motion.end(1_200 * MS);
        run(motion, 1, 500);
        assertEquals(0, motion.position());

        motion.wheel(3);
        motion.step(1 / 60.0, 500);
        // reset clears the pending wheel target as well as the offset, so the next second stays at
        // 0.
        motion.reset();
        run(motion, 1, 500);
        assertEquals(0, motion.position());
    }
}
