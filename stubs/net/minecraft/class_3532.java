// Stand-in for Minecraft's math helper (class_3532): only the members this mod calls.
package net.minecraft;

public class class_3532 {
    /**
     * Exact Math.sin and Math.cos here; Minecraft's helper reads a precomputed table, so results
     * can differ slightly.
     */
    public static float method_15374(float value) {
        return (float) Math.sin(value);
    }

    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    public static int method_15375(double value) {
        return (int) Math.floor(value);
    }

    public static float method_15379(float value) {
        return Math.abs(value);
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }
}
