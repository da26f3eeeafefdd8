// Stand-in for Minecraft's status effect instance (class_1293): only the members this mod calls.
package net.minecraft;

public class class_1293 {
    private static final int INFINITE = -1;

    private final class_6880<class_1291> type;
    private final int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() {
        return type;
    }

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    public boolean method_48559() {
        return duration == INFINITE;
    }

    /**
     * Unlike the real instance, this shows the multiplier even at amplifier 0.
     */
    @Override
    public String toString() {
        return type.comp_349() + " x" + (amplifier + 1) + ", duration: " + duration;
    }
}
