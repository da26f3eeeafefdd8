package com.brisarix.client.modules.combat;

import java.util.function.Predicate;

/**
 * Preview data for the cooldowns display: either each shown cooldown frozen at a fixed point of
 * its sweep, or all of them looping over their real durations. Everything is derived from the
 * toggle state per call; nothing is stored.
 */
public final class CooldownDemo {
    /** Full cooldown durations in ticks, by {@link CooldownKind#ordinal() ordinal}. */
    private static final int[] DURATION_TICKS = {
            20 /* ender pearl 1s */, 10 /* wind charge 0.5s */, 100 /* shield disabled 5s */,
            20 /* chorus fruit 1s */, 140 /* goat horn 7s */
    };
    /** The frozen preview progress, by ordinal. */
    private static final float[] STILL_PROGRESS = {0.6F, 0.4F, 0.64F, 0.3F, 0.5F};
    /**
     * During this gap after each loop the remaining time is not positive, so that cooldown is left
     * out.
     */
    private static final long GAP_MILLIS = 600L;
    private static final long MILLIS_PER_TICK = 50L;
    private static final CooldownKind[] KINDS = CooldownKind.values();

    private CooldownDemo() {
    }

    /**
     * Both arrays are indexed by ordinal, so every CooldownKind needs an entry in each or this
     * throws.
     */
    public static int durationTicks(CooldownKind kind) {
        return DURATION_TICKS[kind.ordinal()];
    }

    /** Freezes each shown cooldown at its {@link #STILL_PROGRESS} frame. */
    public static void still(CooldownList list, Predicate<CooldownKind> shown) {
        list.clear();
        for (CooldownKind kind : KINDS) {
            if (shown.test(kind)) {
                float progress = STILL_PROGRESS[kind.ordinal()];
                list.add(kind, progress, progress * durationTicks(kind));
            }
        }
        if (list.isEmpty()) {
            // Nothing shown: fall back to a frozen pearl so the preview is never empty.
            list.add(CooldownKind.ENDER_PEARL, STILL_PROGRESS[0], STILL_PROGRESS[0] * DURATION_TICKS[0]);
        }
    }

    /** Loops each shown cooldown over its duration plus {@link #GAP_MILLIS}, phased apart. */
    public static void looping(CooldownList list, Predicate<CooldownKind> shown, long millis) {
        list.clear();
        for (CooldownKind kind : KINDS) {
            if (!shown.test(kind)) continue;
            int duration = durationTicks(kind);
            // E.g. a 20-tick pearl loops every 20 * 50 + 600 = 1600 ms.
            long period = duration * MILLIS_PER_TICK + GAP_MILLIS;
            // Stagger the loops so the demo shows several sizes and positions at once.
            long elapsed = Math.floorMod(millis + kind.ordinal() * 370L, period);
            // E.g. 500 ms into a 20-tick loop leaves 10 ticks, progress 0.5.
            float remaining = duration - elapsed / (float) MILLIS_PER_TICK;
            if (remaining > 0.0F) list.add(kind, remaining / duration, remaining);
        }
    }
}
