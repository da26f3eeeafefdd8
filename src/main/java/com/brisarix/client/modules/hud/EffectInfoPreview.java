/*
 * Holds a fixed list of three sample effects and turns elapsed time into looping effect instances
 * for previews. tickAt turns milliseconds into 50 ms ticks, and remainingTicks counts down
 * TIME_SCALE ticks per preview tick, wrapping at the sample's full length.
 */
package com.brisarix.client.modules.hud;

import java.util.List;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_6880;

/** Deterministic effect samples for previews. */
public final class EffectInfoPreview {
    /** Preview time passes four times faster without changing real effect timers. */
    public static final int TIME_SCALE = 4;

    public static final long TICK_MILLIS = 50L;

    public record Sample(class_6880<class_1291> effect, int amplifier, int ticks) {}

    private static final List<Sample> SAMPLES = List.of(
        new Sample(class_1294.field_5904, 1, 30 * 60),
        new Sample(class_1294.field_5910, 0, 4 * 60),
        new Sample(class_1294.field_5924, 2, 15 * 60));

    private EffectInfoPreview() {}

    public static List<Sample> samples() { return SAMPLES; }

    public static long tickAt(long elapsedMillis) {
        // A negative elapsed time counts as tick 0.
        return Math.max(0L, elapsedMillis) / TICK_MILLIS;
    }

    public static int remainingTicks(Sample sample, long previewTick) {
        // Example: for ticks 1800 at preview tick 100, 400 mod 1800 = 400, so 1400 remain; at tick
        // 450 it is 0 mod 1800, so the full 1800 comes back. The result ranges from 1 to ticks and
        // never reaches 0.
        return (int) (sample.ticks() - Math.floorMod(previewTick * TIME_SCALE, (long) sample.ticks()));
    }

    public static class_1293 instance(Sample sample, long previewTick) {
        return new class_1293(sample.effect(), remainingTicks(sample, previewTick),
            sample.amplifier());
    }
}
