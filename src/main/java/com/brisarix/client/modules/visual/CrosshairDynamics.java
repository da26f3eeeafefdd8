package com.brisarix.client.modules.visual;

/**
 * The animated part of the dynamic crosshair: one eased movement level driven by speed, sprint and
 * airborne state, plus the one-shot swing kick, and the combined spread in logical pixels. Runs on
 * a caller-supplied time scale, so a GUI preview can use it as well as the in-world path.
 */
public final class CrosshairDynamics {
    /** Spread the full movement level adds under Movement/Both. */
    static final float MOVE_PIXELS = 4.0F;
    /** Spread a swing kick adds under Firing/Both, then settles smoothly. */
    static final float FIRE_PIXELS = 3.0F;
    /** Movement targets before scaling: walking, sprinting and airborne intensity. */
    static final float WALK = 0.5F;
    static final float SPRINT = 0.75F;
    static final float AIRBORNE = 1.0F;
    /** Settle time of the movement level, in nanoseconds. */
    static final long MOVE_NANOS = 90_000_000L;
    /** Length of the swing-kick impulse, in nanoseconds. */
    static final long KICK_NANOS = 260_000_000L;

    private static final long PREVIEW_PERIOD_NANOS = 1_600_000_000L;

    private float move;
    private long lastNanos;
    private long kickStart;
    private boolean started;
    private boolean kicked;
    private boolean wasSwinging;
    private int lastSwingTicks;

    /** The movement target for the given player state, before animation and scaling. */
    public static float movementTarget(boolean moving, boolean sprinting, boolean airborne) {
        if (airborne) {
            return AIRBORNE;
        }
        return sprinting ? SPRINT : moving ? WALK : 0.0F;
    }

    /** Eases the movement level toward {@code target} and returns it in [0, 1]. */
    public float updateMovement(float target, long nowNanos) {
        // The first call only records the time, so the level starts at 0 instead of jumping over
        // an arbitrary elapsed time.
        if (started) {
            // Clamped so a clock going backwards never moves the level away from the target.
            long elapsed = Math.max(0L, nowNanos - lastNanos);
            // Frame-rate independent easing. After 90 ms the gap shrinks to about 37% (e^-1),
            // after 180 ms to about 14%. After a long pause it closes almost at once.
            move += (target - move) * (float) (1.0D - Math.exp(-elapsed / (double) MOVE_NANOS));
            // Snaps within 0.001 so the level lands exactly on the target instead of approaching
            // forever.
            if (Math.abs(target - move) < 0.001F) {
                move = target;
            }
        }
        started = true;
        lastNanos = nowNanos;
        return move;
    }

    /** Starts a kick impulse whenever a new swing animation begins. */
    public void updateSwing(boolean swinging, int swingTicks, long nowNanos) {
        if (swingStarted(wasSwinging, lastSwingTicks, swinging, swingTicks)) {
            startKick(nowNanos);
        }
        wasSwinging = swinging;
        lastSwingTicks = swingTicks;
    }

    static boolean swingStarted(boolean wasSwinging, int lastTicks, boolean swinging, int ticks) {
        // A swing starts when swinging begins, or when the tick counter drops because a swing
        // restarted before the last ended.
        return swinging && (!wasSwinging || ticks < lastTicks);
    }

    public void startKick(long nowNanos) {
        kicked = true;
        kickStart = nowNanos;
    }

    /** The current kick strength in [0, 1], eased out over {@link #KICK_NANOS}. */
    public float kick(long nowNanos) {
        return kicked ? kickValue(nowNanos - kickStart) : 0.0F;
    }

    static float kickValue(long sinceNanos) {
        if (sinceNanos < 0L || sinceNanos >= KICK_NANOS) {
            return 0.0F;
        }
        float t = sinceNanos / (float) KICK_NANOS;
        // Inverted smoothstep: 1 at the start, 0.5 halfway (130 ms), 0 at 260 ms, with zero slope
        // at both ends.
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    /** The combined spread in logical pixels for the selected response mode. */
    public static int spread(String mode, float move, float kick, double multiplier) {
        float pixels = switch (mode) {
            case "Movement" -> MOVE_PIXELS * move;
            case "Firing" -> FIRE_PIXELS * kick;
            case "Both" -> MOVE_PIXELS * move + FIRE_PIXELS * kick;
            // Any other mode, "Off" included, adds no spread.
            default -> 0.0F;
        };
        // For example, Both with full movement, a fresh kick and multiplier 1: (4 + 3) × 1 = 7
        // pixels.
        return Math.round(pixels * (float) multiplier);
    }

    /**
     * The preview's spread for the GUI: a slow synthetic movement cycle plus a periodic kick pulse,
     * so the Movement/Firing/Both modes are all visible without player state.
     */
    public static int previewSpread(String mode, double multiplier, long nowNanos) {
        // floorMod keeps the phase in [0, 1.6 s) for any clock value. The kick fires at each
        // period start and movement peaks halfway.
        long phase = Math.floorMod(nowNanos, PREVIEW_PERIOD_NANOS);
        float move = (float) (0.5D - 0.5D * Math.cos(phase / (double) PREVIEW_PERIOD_NANOS * Math.PI * 2.0D));
        return spread(mode, move, kickValue(phase), multiplier);
    }
}
