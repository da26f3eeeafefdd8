package com.brisarix.client.gui.title;

/**
 * Petals drifting down in 3D around a focus point, pushed along by a gusting breeze. Every petal
 * carries its own spin, drift, fall speed, size and pink.
 */
final class FallingPetals {

    private static final int[] PINKS = {0xFFF9C9DA, 0xFFF4A9C4, 0xFFFFE3EE, 0xFFEFA0BC};
    private static final float RANGE = 9.0f;

    private final net.minecraft.class_5819 random = net.minecraft.class_5819.method_43047();
    private final float[] x, y, z;
    private final float[] fall, drift, driftZ, spin, angle, flutter, size;
    private final int[] color;
    private final float[] point = new float[3];
    private boolean seeded;

    FallingPetals(final int count) {
        x = new float[count];
        y = new float[count];
        z = new float[count];
        fall = new float[count];
        drift = new float[count];
        driftZ = new float[count];
        spin = new float[count];
        angle = new float[count];
        flutter = new float[count];
        size = new float[count];
        color = new int[count];
    }

    /** Advances the falls; recycles any petal that sinks below the ground or strays out of range. */
    void step(final float dt, final float time, final float focusX, final float focusY, final float focusZ) {
        // Seeded on the first step rather than in the constructor, because the focus point is only
        // known here; this first fill spreads petals over the whole fall height.
        if (!seeded) {
            seeded = true;
            for (int i = 0; i < x.length; i++) {
                respawn(i, focusX, focusY, focusZ, true);
            }
        }
        // One breeze factor is shared by all petals this step, so gusts push them together; it
        // scales only the steady drifts.
        final float breeze = 1.0f + 0.6f * net.minecraft.class_3532.method_15374(time * 0.35f)
                * net.minecraft.class_3532.method_15374(time * 0.13f + 1.0f);
        for (int i = 0; i < x.length; i++) {
            y[i] -= fall[i] * dt;
            // The per-index phase (i * 1.7) keeps the sideways sway of neighbouring petals out of
            // step.
            x[i] += (drift[i] * breeze + 0.25f * net.minecraft.class_3532.method_15374(time * 1.3f + i * 1.7f)) * dt;
            z[i] += driftZ[i] * breeze * dt;
            angle[i] += spin[i] * dt;
            // Flutter advances at 2, 3 or 4 per second, cycling with the index.
            flutter[i] += dt * (2 + i % 3);
            // These bounds match the spawn box: 9 units either side of the focus on x and z, with
            // the ground at y = 0. Drift on x is always positive, so petals leave on the +x side
            // and reappear anywhere in the box.
            if (y[i] < 0.0f || Math.abs(x[i] - focusX) > RANGE || Math.abs(z[i] - focusZ) > RANGE) {
                respawn(i, focusX, focusY, focusZ, false);
            }
        }
    }

    /**
     * Draws the petals on one side of {@code passDepth}: the nearer ones when {@code front}, the
     * farther ones otherwise.
     */
    void draw(final net.minecraft.class_332 context, final TitleWardrobe.Lens lens, final float focal,
            final float passDepth, final boolean front, final int width, final int height) {
        final org.joml.Matrix3x2fStack matrices = context.method_51448();
        for (int i = 0; i < x.length; i++) {
            if (!lens.project(x[i], y[i], z[i], point)) {
                continue;
            }
            final float depth = point[2];
            // For a given passDepth each petal is drawn in exactly one pass, so the world can be
            // drawn between the far and near calls. Depths under 0.25 are dropped before the size
            // divides by depth.
            if (depth < 0.25f || (depth < passDepth) != front) {
                continue;
            }
            // Screen size shrinks with depth: size 0.06, focal 200 and depth 4 give 3 px.
            final float px = net.minecraft.class_3532.method_15363(size[i] * focal / depth, 0.6f, 7.0f);
            // The cull margin is twice the size because the rotated quad reaches past its centre.
            if (point[0] < -px * 2 || point[0] > width + px * 2 || point[1] < -px * 2 || point[1] > height + px * 2) {
                continue;
            }
            // Petals fade in close to the lens and out again in the distance.
            final float alpha = net.minecraft.class_3532.method_15363((depth - 0.4f) / 1.1f, 0.0f, 1.0f)
                    * net.minecraft.class_3532.method_15363(1.0f - (depth - 12.0f) / 8.0f, 0.0f, 1.0f) * 0.9f;
            if (alpha < 0.02f) {
                continue;
            }
            // The fade becomes the top byte, and the pink keeps its own RGB.
            final int body = java.lang.Math.round(alpha * 255.0f) << 24 | color[i] & 0xFFFFFF;
            matrices.pushMatrix();
            matrices.translate(point[0], point[1]);
            matrices.rotate(angle[i]);
            // The flutter squashes one axis so the petal seems to tumble as it falls.
            matrices.scale(px * (0.35f + 0.65f * java.lang.Math.abs(net.minecraft.class_3532.method_15362(flutter[i]))),
                    px * 0.7f);
            context.method_25294(-1, -1, 1, 1, body);
            matrices.popMatrix();
        }
    }

    private void respawn(final int i, final float focusX, final float focusY, final float focusZ, final boolean anywhere) {
        x[i] = focusX + range(-RANGE, RANGE);
        z[i] = focusZ + range(-RANGE, RANGE);
        // Spawn stretched over the whole fall height at first, so a cold start is not one squall.
        y[i] = anywhere ? range(0.0f, focusY + 6.0f) : focusY + range(2.5f, 6.0f);
        size[i] = range(0.045f, 0.08f);
        fall[i] = range(0.45f, 0.8f);
        drift[i] = range(0.5f, 0.9f);
        driftZ[i] = range(-0.2f, 0.2f);
        spin[i] = range(-1.5f, 1.5f);
        angle[i] = range(0.0f, 6.28f);
        flutter[i] = range(0.0f, 6.28f);
        color[i] = PINKS[random.method_43048(PINKS.length)];
    }

    private float range(final float from, final float to) {
        return from + random.method_43057() * (to - from);
    }
}
