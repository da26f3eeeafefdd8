package com.brisarix.client.modules.visual;

/**
 * Pure, Minecraft-neutral math for the hurt camera.
 */
public final class HurtCamLogic {

    private HurtCamLogic() {
    }

    /**
     * The fraction of the vanilla hurt tilt to apply, from the Tilt setting
     * (a percentage, 100 = vanilla). Off means no tilt at all.
     */
    public static float tiltFactor(boolean tiltOn, double strengthPercent) {
        if (!tiltOn) {
            return 0.0F;
        }
        // The percentage is clamped to 0–200, so 150 gives 1.5 and 300 gives 2.0.
        return (float) (Math.max(0.0, Math.min(200.0, strengthPercent)) / 100.0);
    }

    /**
     * The vignette alpha for the current hurt state. Zero unless both the
     * hurt time and the hurt duration are positive.
     */
    public static float vignetteAlpha(int hurtTime, int hurtDuration, double intensity) {
        if (hurtTime <= 0 || hurtDuration <= 0) {
            return 0.0F;
        }
        // A hurt time of 5 with a duration of 10 fades to 0.5, and an intensity of 0.8 then gives
        // 0.4. A hurt time above the duration caps at 1.
        double fade = Math.min(1.0, (double) hurtTime / hurtDuration);
        return (float) (fade * Math.max(0.0, Math.min(1.0, intensity)));
    }

    /** The colour with its alpha replaced by {@code alpha} in 0-1. */
    public static int withAlpha(int argb, float alpha) {
        // An alpha of 0.5 rounds 127.5 up to 128. Shifting it into the top byte may make the int
        // negative, which is expected for ARGB.
        int alphaByte = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
        return (alphaByte << 24) | (argb & 0x00FFFFFF);
    }
}
