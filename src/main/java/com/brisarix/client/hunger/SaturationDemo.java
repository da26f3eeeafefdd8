package com.brisarix.client.hunger;

/**
 * The deterministic simulation behind the saturation settings panel.
 * It advances in ticks, with no dependence on rendering time.
 *   - Start at 12 food with no saturation or exhaustion.
 *   - t20: eat one steak.
 *   - t50-t110: sprint, with a sprint jump every 12 ticks.
 *   - t125, t145, t165: one lunge each.
 */
public final class SaturationDemo {
    public static final int LENGTH = 200;
    static final int START_FOOD = 12;
    static final int EAT_TICK = 20;
    static final int SPRINT_START = 50;
    static final int SPRINT_END = 110;
    static final int[] LUNGE_TICKS = {125, 145, 165};
    private static final int STEAK_NUTRITION = 8;
    private static final float STEAK_SATURATION = 12.8F;
    private static final double SPRINT_BLOCKS_PER_TICK = 0.28;
    private static final int SPRINT_JUMP_EVERY = 12;

    public enum Phase {
        EAT("Eat"), SPRINT("Sprint"), LUNGE("Lunge");

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private final HungerPrediction state = new HungerPrediction();
    private int tick = -1;

    public SaturationDemo() {
        seek(0);
    }

    /** Moves the deterministic simulation to one tick, replaying from the start when rewound. */
    public void seek(int target) {
        // The target wraps into 0..199: -1 becomes 199 and 200 becomes 0.
        int wanted = Math.floorMod(target, LENGTH);
        if (wanted == tick) {
            return;
        }
        // The simulation only runs forward, so rewinding replays from the start. Tick -1 means
        // nothing is applied yet, so tick 0 is stepped too.
        if (wanted < tick || tick < 0) {
            state.set(START_FOOD, 0.0F, 0.0F);
            tick = -1;
        }
        while (tick < wanted) {
            step(++tick);
        }
    }

    public static int steakNutrition() {
        return STEAK_NUTRITION;
    }

    public static float steakSaturation() {
        return STEAK_SATURATION;
    }

    public Phase phase() {
        // Ticks 0-49 are EAT, 50-109 SPRINT and 110 on LUNGE.
        if (tick < SPRINT_START) {
            return Phase.EAT;
        }
        return tick < SPRINT_END ? Phase.SPRINT : Phase.LUNGE;
    }

    public int food() {
        return state.food();
    }

    public float saturation() {
        return state.saturation();
    }

    public float exhaustion() {
        return state.exhaustion();
    }

    private void step(int at) {
        // From 12 food and 0 saturation the steak gives 20 food and 12.8 saturation.
        if (at == EAT_TICK) {
            state.set(
                    HungerPrediction.foodAfterEating(state.food(), STEAK_NUTRITION),
                    HungerPrediction.saturationAfterEating(state.food(), state.saturation(), STEAK_NUTRITION, STEAK_SATURATION),
                    state.exhaustion()
            );
        }
        if (at >= SPRINT_START && at < SPRINT_END) {
            // 60 sprint ticks at 0.028 each plus five jumps at 0.2 come to about 2.68, below the
            // threshold, so nothing drains.
            state.addExhaustion(HungerPrediction.travelExhaustion(HungerPrediction.Movement.SPRINTING, SPRINT_BLOCKS_PER_TICK, 0.0, 0.0));
            // The jumps fall on ticks 61, 73, 85, 97 and 109.
            if ((at - SPRINT_START) % SPRINT_JUMP_EVERY == SPRINT_JUMP_EVERY - 1) {
                state.addExhaustion(HungerPrediction.jumpExhaustion(true));
            }
        }
        for (int lunge : LUNGE_TICKS) {
            if (at == lunge) {
                // Each lunge adds 4. At t125, 2.68 + 4 passes the threshold, so saturation drops
                // from 12.8 to 11.8.
                state.addExhaustion(HungerPrediction.lungeExhaustion(1));
            }
        }
        // Spend any exhaustion past the threshold at the end of the tick.
        state.tick(false);
    }
}
