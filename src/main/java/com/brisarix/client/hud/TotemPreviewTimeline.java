/*
 * Maps a running preview clock to a pop count that cycles 3, 2, 1, 0, advancing once every 1500
 * ms, plus the animation progress within the current cycle; for example, 2000 ms gives step 1,
 * count 2.
 */
package com.brisarix.client.hud;

public final class TotemPreviewTimeline {
    public static final long CYCLE_MILLIS = 1500L;
    public static final int HIGHEST_COUNT = 3;

    private TotemPreviewTimeline() {
    }

    public static long step(long elapsedMillis, long startStep) {
        return startStep + Math.max(0L, elapsedMillis) / CYCLE_MILLIS;
    }

    public static int count(long step) {
        return HIGHEST_COUNT - (int) Math.floorMod(step, HIGHEST_COUNT + 1L);
    }

    public static float progress(long elapsedMillis, long durationMillis) {
        long cycleElapsed = Math.max(0L, elapsedMillis) % CYCLE_MILLIS;
        return Math.min(1.0F, (float) cycleElapsed / Math.max(1L, durationMillis));
    }
}
