package com.brisarix.client.hunger;

/**
 * Models a player's hunger purely from the actions the client knows about.
 */
public final class HungerPrediction {
    public static final float THRESHOLD = 4.0F;
    public static final float MAX_EXHAUSTION = 40.0F;
    public static final int MAX_FOOD = 20;
    public static final float ATTACK = 0.1F;
    public static final float BLOCK_BREAK = 0.005F;
    public static final float JUMP = 0.05F;
    public static final float SPRINT_JUMP = 0.2F;
    public static final float LUNGE_PER_LEVEL = 4.0F;
    public static final float HUNGER_EFFECT_PER_LEVEL = 0.005F;

    /** Largest gap in drain steps that reconciliation carries over into the exhaustion. */
    static final int MAX_DESYNC_STEPS = 3;
    private static final float STEP_TOLERANCE = 0.01F;

    public enum Movement { SWIMMING, UNDER_WATER, ON_WATER, CLIMBING, SPRINTING, WALKING, AIRBORNE }

    private int food = MAX_FOOD;
    private float saturation = 5.0F;
    private float exhaustion;

    public int food() { return food; }
    public float saturation() { return saturation; }

    /** @return Exhaustion measured since the last drain step, on a 0..40 scale. */
    public float exhaustion() { return exhaustion; }

    public void set(int food, float saturation, float exhaustion) {
        this.food = Math.max(0, Math.min(MAX_FOOD, food));
        // Saturation is capped at the already clamped food, so set(5, 10, 0) keeps saturation 5.
        this.saturation = Math.max(0.0F, Math.min(this.food, saturation));
        this.exhaustion = Math.max(0.0F, Math.min(MAX_EXHAUSTION, exhaustion));
    }

    public void addExhaustion(float amount) {
        if (amount > 0.0F) {
            // Zero, negative and NaN amounts are ignored.
            exhaustion = Math.min(exhaustion + amount, MAX_EXHAUSTION);
        }
    }

    /**
     * Advances one drain step: once exhaustion exceeds THRESHOLD, one THRESHOLD
     * is consumed and spent on saturation if any is available, or food otherwise.
     *
     * @param peaceful true at difficulty peaceful, where food is never drained
     */
    public void tick(boolean peaceful) {
        // Strictly greater, so exactly 4.0 does not drain. Each call runs at most one step,
        // however much exhaustion has built up.
        if (exhaustion > THRESHOLD) {
            exhaustion -= THRESHOLD;
            if (saturation > 0.0F) {
                // A saturation below 1 drops straight to 0.
                saturation = Math.max(saturation - 1.0F, 0.0F);
            } else if (!peaceful) {
                food = Math.max(food - 1, 0);
            }
        }
    }

    /** Reconciles accumulated drift with the server's observed authority state. */
    public void reconcile(int serverFood, float serverSaturation) {
        int behind = stepsBetween(food, saturation, serverFood, serverSaturation);
        // Ahead is counted only with equal food: the local model drained saturation the server has
        // not.
        int ahead = serverFood == food ? stepsBetween(serverFood, serverSaturation, food, saturation) : 0;

        if (behind > 0 && behind <= MAX_DESYNC_STEPS) {
            // Removes the exhaustion that the server's extra steps used up, e.g. behind 2 takes 9
            // down to 1. Gaps above MAX_DESYNC_STEPS leave exhaustion untouched.
            exhaustion = Math.max(0.0F, exhaustion - THRESHOLD * behind);
        } else if (ahead > 0 && ahead <= MAX_DESYNC_STEPS) {
            // Gives the exhaustion back, capped at THRESHOLD. Since tick needs more than 4,
            // nothing drains until more is added.
            exhaustion = Math.min(THRESHOLD, exhaustion + THRESHOLD * ahead);
        }
        // The server's food and saturation always win. Unlike set, saturation is not capped by
        // food here.
        food = Math.max(0, Math.min(MAX_FOOD, serverFood));
        saturation = Math.max(0.0F, serverSaturation);
    }

    /**
     * Counts the whole drain steps separating two observations, or 0 when the
     * observations cannot be explained by drain (food rose, saturation rose,
     * or a drain amount was not a whole number).
     */
    static int stepsBetween(int food0, float saturation0, int food1, float saturation1) {
        if (food1 > food0 || saturation1 > saturation0 + STEP_TOLERANCE) {
            return 0;
        }
        int foodDrain = food0 - food1;
        int saturationDrain;
        if (saturation1 <= 0.0F) {
            // Saturation ran out: count the steps needed to empty it.
            saturationDrain = (int) Math.ceil(saturation0 - STEP_TOLERANCE);
        } else {
            float delta = saturation0 - saturation1;
            saturationDrain = Math.round(delta);
            // Saturation is spent before food, so food lost while saturation remains cannot be
            // explained by drain.
            if (foodDrain > 0 || Math.abs(delta - saturationDrain) > STEP_TOLERANCE) {
                return 0;
            }
        }
        return Math.max(0, saturationDrain) + foodDrain;
    }

    public static float travelExhaustion(Movement movement, double dx, double dy, double dz) {
        return switch (movement) {
            // Sprinting costs 0.1 per horizontal block: 0.28 blocks is 28 cm, giving 0.028.
            // Swimming costs 0.01 per block including vertical movement, and on-water only
            // horizontal.
            case SPRINTING -> 0.1F * centimetres(dx * dx + dz * dz) * 0.01F;
            case SWIMMING, UNDER_WATER -> 0.01F * centimetres(dx * dx + dy * dy + dz * dz) * 0.01F;
            case ON_WATER -> 0.01F * centimetres(dx * dx + dz * dz) * 0.01F;
            case WALKING, CLIMBING, AIRBORNE -> 0.0F;
        };
    }

    public static float jumpExhaustion(boolean sprinting) {
        return sprinting ? SPRINT_JUMP : JUMP;
    }

    /** @return The exhaustion one tick of the hunger effect adds at the given amplifier. */
    public static float hungerEffectExhaustion(int amplifier) {
        // Amplifier 0 gives 0.005 and amplifier 1 gives 0.01. A negative amplifier gives 0.
        return amplifier >= 0 ? HUNGER_EFFECT_PER_LEVEL * (amplifier + 1) : 0.0F;
    }

    /** @return The exhaustion a lunge of the given level adds. */
    public static float lungeExhaustion(int level) {
        return level > 0 ? LUNGE_PER_LEVEL * level : 0.0F;
    }

    /**
     * @return true if a lunge costs exhaustion: not riding, not gliding, not in
     *         water, and either food above 6 or able to fly.
     */
    public static boolean lungeApplies(
            boolean riding,
            boolean gliding,
            boolean inWater,
            int food,
            boolean mayFly
    ) {
        // Food above 6 means 7 or more.
        return !riding && !gliding && !inWater && (food > 6 || mayFly);
    }

    /**
     * Computes the exhaustion a regeneration heal of the given amount added, or
     * 0 when the heal matches neither the saturated nor the normal rate.
     */
    public static float regenerationExhaustion(int food, float saturation, float healed) {
        // A saturated heal spends up to 6 saturation and heals a sixth of that: saturation 3 heals
        // 0.5 and returns 3. Otherwise, a heal of 1 at food 18 or more returns 6.
        if (food >= MAX_FOOD && saturation > 0.0F) {
            float spent = Math.min(saturation, 6.0F);
            if (Math.abs(healed - spent / 6.0F) <= STEP_TOLERANCE) {
                return spent;
            }
        }
        return food >= 18 && Math.abs(healed - 1.0F) <= STEP_TOLERANCE ? 6.0F : 0.0F;
    }

    public static int foodAfterEating(int food, int nutrition) {
        return Math.max(0, Math.min(MAX_FOOD, food + nutrition));
    }

    public static float saturationAfterEating(int food, float saturation, int nutrition, float foodSaturation) {
        // Saturation is capped at the food after eating, e.g. 12 + 8 = 20 food allows up to 20.
        return Math.max(0.0F, Math.min(foodAfterEating(food, nutrition), saturation + foodSaturation));
    }

    private static int centimetres(double squaredDistance) {
        return Math.round((float) Math.sqrt(squaredDistance) * 100.0F);
    }
}
