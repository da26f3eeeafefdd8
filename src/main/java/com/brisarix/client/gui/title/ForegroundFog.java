package com.brisarix.client.gui.title;

/**
 * Wind-blown mist banks that scroll in front of the 3D world, thicker toward the bottom, drifting
 * at two different paces so the motion reads as air rather than a texture sliding.
 */
final class ForegroundFog {

    private static final net.minecraft.class_2960 TEXTURE =
            net.minecraft.class_2960.method_60655("brisarix-client", "title/foreground_fog");
    private static final int WIDTH = 256;
    private static final int HEIGHT = 64;
    private static boolean made;

    private ForegroundFog() {
    }

    /** Draws the drifting banks; {@code thick} (0..1) adds a red murk rising from the bottom. */
    static void draw(final net.minecraft.class_332 context, final int width, final int height,
            final float time, final float thick) {
        // The texture is built and registered once, on the first draw. The flag is static, so
        // every caller shares it.
        if (!made) {
            made = true;
            net.minecraft.class_310.method_1551().method_1531().method_4616(TEXTURE,
                    new net.minecraft.class_1043(() -> "Brisarix title fog", image()));
        }
        // Two banks at different paces, plus the red murk and its own banks while thick is above zero.
        layer(context, width, height, time * 9.0f, (int) (height * 0.52f), 0xD0B01820);
        layer(context, width, height, time * 16.0f + 97.0f, (int) (height * 0.66f), 0xA0D00228);
        if (thick > 0.0f) {
            // A thick of 1 gives 255, but the gradient's bottom alpha stops at 235.
            final int alpha = (int) (thick * 255.0f);
            context.method_25296(0, (int) (height * 0.35f), width, height, 0x500810,
                    ((java.lang.Math.min(235, alpha)) << 24) | 0x500810);
            layer(context, width, height, time * 7.0f + 41.0f, (int) (height * 0.3f), (alpha << 24) | 0xC02030);
            layer(context, width, height, time * 12.0f + 173.0f, (int) (height * 0.45f), (alpha << 24) | 0xE03038);
        }
    }

    private static void layer(final net.minecraft.class_332 context, final int width, final int height,
            final float scroll, final int top, final int color) {
        // This is an offset within one screen width. Copies start at -shift and step by the width,
        // so two copies always cover the screen as it scrolls.
        final int shift = (int) (scroll % width);
        for (int x = -shift; x < width; x += width) {
            // Each copy stretches the whole 256x64 texture across the screen width, from top down
            // to the bottom.
            context.method_25293(net.minecraft.class_10799.field_56883, TEXTURE, x, top, 0.0f, 0.0f, width,
                    height - top, WIDTH, HEIGHT, WIDTH, HEIGHT, color);
        }
    }

    private static net.minecraft.class_1011 image() {
        final net.minecraft.class_1011 image = new net.minecraft.class_1011(WIDTH, HEIGHT, false);
        for (int y = 0; y < HEIGHT; y++) {
            // Thicker toward the bottom of the texture, thinner toward the top.
            final float rise = y / (float) (HEIGHT - 1);
            for (int x = 0; x < WIDTH; x++) {
                // Seamless noise across the image width so the bank tiles smoothly as it scrolls.
                final float value = 0.55f * noise(x / 32.0f, y / 16.0f, 8)
                        + 0.30f * noise(x / 16.0f, y / 8.0f + 5.0f, 16)
                        + 0.15f * noise(x / 8.0f, y / 4.0f + 9.0f, 32);
                // A value of 0.35 or below is clear, and about 0.80 and up is fully covered; rise
                // squared keeps the top row empty.
                final float coverage = net.minecraft.class_3532.method_15363((value - 0.35f) * 2.2f, 0.0f, 1.0f)
                        * rise * rise;
                // The pixel is white with coverage as alpha, so the layer tint sets the colour.
                image.method_61941(x, y, ((int) (coverage * 255.0f)) << 24 | 0xFFFFFF);
            }
        }
        return image;
    }

    /** Smoothed noise on a periodic grid, so the texture wraps cleanly. */
    private static float noise(final float x, final float y, final int period) {
        final int x0 = net.minecraft.class_3532.method_15375(x);
        final int y0 = net.minecraft.class_3532.method_15375(y);
        float fx = x - x0;
        float fy = y - y0;
        // The smoothstep easing hides creases at cell borders.
        fx = fx * fx * (3.0f - 2.0f * fx);
        fy = fy * fy * (3.0f - 2.0f * fy);
        // floorMod keeps negative cells in range and wraps x at the period.
        final float h00 = hash(java.lang.Math.floorMod(x0, period), y0);
        final float h10 = hash(java.lang.Math.floorMod(x0 + 1, period), y0);
        final float h01 = hash(java.lang.Math.floorMod(x0, period), y0 + 1);
        final float h11 = hash(java.lang.Math.floorMod(x0 + 1, period), y0 + 1);
        return net.minecraft.class_3532.method_16439(fy,
                net.minecraft.class_3532.method_16439(fx, h00, h10),
                net.minecraft.class_3532.method_16439(fx, h01, h11));
    }

    private static float hash(final int x, final int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        // The low 16 bits of the mixed value are scaled to 0..1.
        return ((h ^ h >>> 16) & 0xFFFF) / 65535.0f;
    }
}
