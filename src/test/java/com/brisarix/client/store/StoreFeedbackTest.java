/*
 * Checks StoreFeedback, the purchase celebration driven by a nanosecond clock: purchased starts a
 * toast, a screen flash and a pop scale, and each getter reads its value at a given instant. skip
 * hides the current toast once and leaves the flash running.
 */
package com.brisarix.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StoreFeedbackTest {
    /**
     * One millisecond in nanoseconds, the unit of every timestamp passed here.
     */
    private static final long MS = 1_000_000L;
    /**
     * The start is nine seconds in, so nothing depends on the clock beginning at zero.
     */
    private static final long T0 = 9_000 * MS;

    @Test
    void aPurchaseCelebrationRisesAndSettles() {
        StoreFeedback feedback = new StoreFeedback();
        assertEquals(0, feedback.flashAlpha(T0));
        assertFalse(feedback.toast(T0));
        assertEquals(1.0, feedback.pop(T0));

        feedback.purchased(T0);
        assertTrue(feedback.toast(T0));
        // The toast rises to full presence, and the flash only fades.
        double presence = -1;
        // Starts above any 0 to 255 alpha, as presence starts below any value, so the first sample
        // passes and each later one must not reverse direction.
        int flash = 256;
        for (long ms = 0; ms <= 300; ms += 20) {
            assertTrue(feedback.toastPresence(T0 + ms * MS) >= presence);
            assertTrue(feedback.flashAlpha(T0 + ms * MS) <= flash);
            presence = feedback.toastPresence(T0 + ms * MS);
            flash = feedback.flashAlpha(T0 + ms * MS);
        }
        assertEquals(1.0, presence);
        // At the moment of purchase the flash is already strong, above 100.
        assertTrue(feedback.flashAlpha(T0) > 100);
        assertEquals(0, feedback.flashAlpha(T0 + 1_000 * MS));

        // The pop starts small, swings past full size, then settles at exactly 1.
        assertTrue(feedback.pop(T0) < 1);
        double peak = 0;
        // Samples the first 800 ms every 10 ms to catch the overshoot.
        for (long ms = 0; ms < 800; ms += 10) peak = Math.max(peak, feedback.pop(T0 + ms * MS));
        assertTrue(peak > 1 && peak < 1.15, "peak " + peak);
        assertEquals(1.0, feedback.pop(T0 + 900 * MS));

        // It holds, then fades away by itself.
        assertEquals(1.0, feedback.toastPresence(T0 + 3_000 * MS));
        // At 3.7 s the toast is partway through its fade, which is over by 5 s.
        double fading = feedback.toastPresence(T0 + 3_700 * MS);
        assertTrue(fading > 0 && fading < 1);
        assertFalse(feedback.toast(T0 + 5_000 * MS));
        assertEquals(0, feedback.toastPresence(T0 + 5_000 * MS));
    }

    @Test
    void skipHidesTheToastOnceAndLeavesTheFlash() {
        StoreFeedback feedback = new StoreFeedback();
        assertFalse(feedback.skip());
        feedback.purchased(T0);
        int flash = feedback.flashAlpha(T0 + 100 * MS);
        assertTrue(feedback.skip());
        assertFalse(feedback.toast(T0 + 100 * MS));
        assertEquals(0, feedback.toastPresence(T0 + 100 * MS));
        // Skipping leaves the flash alone: its alpha at the same instant is unchanged.
        assertEquals(flash, feedback.flashAlpha(T0 + 100 * MS));
        // A second click is not consumed by the same toast.
        assertFalse(feedback.skip());
        // The next purchase celebrates afresh.
        feedback.purchased(T0 + 10_000 * MS);
        assertTrue(feedback.toast(T0 + 10_000 * MS));
        assertTrue(feedback.skip());
    }
}
