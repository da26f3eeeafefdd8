// Stand-in for Minecraft's colour helper (class_9848): only the members this mod calls.
package net.minecraft;

/**
 * Packs and unpacks 32-bit ARGB colours, alpha in the top byte; float channels are multiplied by
 * 255, rounded and clamped to 0..255, scaling truncates then clamps, and interpolation rounds each
 * channel's difference.
 */
public final class class_9848 {
    private class_9848() {
    }

    public static int method_61320(int argb) {
        return argb >>> 24;
    }

    public static int method_61327(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static int method_61329(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static int method_61331(int argb) {
        return argb & 0xFF;
    }

    public static int method_61324(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int method_61318(float alpha, float red, float green, float blue) {
        return method_61324(channel(alpha), channel(red), channel(green), channel(blue));
    }

    public static int method_61330(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int method_61334(int rgb) {
        return method_61330(255, rgb);
    }

    public static int method_61319(float delta, int start, int end) {
        return method_61324(lerp(delta, method_61320(start), method_61320(end)),
                lerp(delta, method_61327(start), method_61327(end)),
                lerp(delta, method_61329(start), method_61329(end)),
                lerp(delta, method_61331(start), method_61331(end)));
    }

    public static int method_61321(int argb, float scale) {
        return method_61324(method_61320(argb), scaled(method_61327(argb), scale),
                scaled(method_61329(argb), scale), scaled(method_61331(argb), scale));
    }

    public static int method_61322(int first, int second) {
        return method_61324(method_61320(first) * method_61320(second) / 255,
                method_61327(first) * method_61327(second) / 255,
                method_61329(first) * method_61329(second) / 255,
                method_61331(first) * method_61331(second) / 255);
    }

    public static int method_75601(int argb, float alpha) {
        return method_61330(scaled(method_61320(argb), alpha), argb);
    }

    private static int lerp(float delta, int start, int end) {
        return start + Math.round(delta * (end - start));
    }

    private static int scaled(int value, float scale) {
        return Math.max(0, Math.min(255, (int) (value * scale)));
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }
}
