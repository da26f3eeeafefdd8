package com.brisarix.client.modules.combat;

/**
 * The cooldown cells to draw, soonest-first, so the first cell is whatever expires first. Backed
 * by fixed arrays sized to the number of kinds, so an instance can be cleared and refilled.
 */
public final class CooldownList {
    private final CooldownKind[] kinds = new CooldownKind[CooldownKind.COUNT];
    private final float[] progress = new float[CooldownKind.COUNT];
    private final float[] remainingTicks = new float[CooldownKind.COUNT];
    private int size;

    /**
     * Only size is reset. Old entries stay in the arrays, so readers must keep index below size.
     */
    public void clear() {
        size = 0;
    }

    /** Inserts keeping soonest-first order: equal remainders fall back to the enum's order. */
    public void add(CooldownKind kind, float progress, float remainingTicks) {
        // Non-positive progress or time is dropped, and so is anything added once every slot is
        // full. Adding the same kind twice takes two slots.
        if (progress <= 0.0F || remainingTicks <= 0.0F || size == kinds.length) return;
        int at = size;
        // Insertion from the end: entries are shifted up while the new one comes strictly before
        // them, so equal times keep the enum order.
        while (at > 0 && comesBefore(kind, remainingTicks, kinds[at - 1], this.remainingTicks[at - 1])) {
            kinds[at] = kinds[at - 1];
            this.progress[at] = this.progress[at - 1];
            this.remainingTicks[at] = this.remainingTicks[at - 1];
            at--;
        }
        kinds[at] = kind;
        // Progress is capped at 1.0; the remaining ticks are kept as given.
        this.progress[at] = Math.min(1.0F, progress);
        this.remainingTicks[at] = remainingTicks;
        size++;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public CooldownKind kind(int index) {
        return kinds[index];
    }

    /** What is left, 1.0 = just started: the fraction of the cooldown to draw. */
    public float progress(int index) {
        return progress[index];
    }

    public float remainingTicks(int index) {
        return remainingTicks[index];
    }

    private static boolean comesBefore(CooldownKind kind, float remaining, CooldownKind other, float otherRemaining) {
        return remaining < otherRemaining
                || remaining == otherRemaining && kind.ordinal() < other.ordinal();
    }

    /**
     * Ticks left on a cooldown whose progress is {@code now} and falls from {@code atTickStart} to
     * {@code atNextTick} over one tick; 0 when nothing is left or the progress isn't falling.
     */
    public static float remainingTicks(float now, float atTickStart, float atNextTick) {
        float perTick = atTickStart - atNextTick;
        // E.g. at 0.5 and falling 0.05 per tick, 10 ticks are left.
        return now <= 0.0F || perTick <= 0.0F ? 0.0F : now / perTick;
    }
}
