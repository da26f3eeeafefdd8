// Stand-in for Minecraft's local difficulty (class_1266): only the members this mod calls.
package net.minecraft;

public class class_1266 {
    private final float localDifficulty;

    // Follows the published local difficulty formula (base 0.75, day and chunk factors).
    public class_1266(class_1267 difficulty, long timeOfDay, long inhabitedTime, float moonSize) {
        if (difficulty == class_1267.field_5801) {
            this.localDifficulty = 0.0F;
            return;
        }
        boolean hard = difficulty == class_1267.field_5807;
        float regional = 0.75F;
        float timeFactor = clamp((timeOfDay - 72000.0F) / 1440000.0F) * 0.25F;
        regional += timeFactor;
        float chunkFactor = clamp(inhabitedTime / 3600000.0F) * (hard ? 1.0F : 0.75F);
        chunkFactor += Math.max(0.0F, Math.min(moonSize * 0.25F, timeFactor));
        if (difficulty == class_1267.field_5805) chunkFactor *= 0.5F;
        regional += chunkFactor;
        this.localDifficulty = difficulty.ordinal() * regional;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    public float method_5457() {
        return localDifficulty;
    }

    public float method_5458() {
        if (localDifficulty < 2.0F) return 0.0F;
        return localDifficulty > 4.0F ? 1.0F : (localDifficulty - 2.0F) / 2.0F;
    }
}
