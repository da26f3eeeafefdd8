package com.brisarix.client.gui.component;

import com.brisarix.client.compat.GameCompatibility;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Vector2f;

/**
 * Feedback for the modules banner: a hover tilt rendered as a mesh plus
 * a short click dip before the activation.
 *
 * <ul>
 *   <li><b>Hover</b> tilts toward the cursor as a <b>projective</b>
 *       quad via {@link BannerMesh}: rotate the texture plane in 3D,
 *       perspective-divide. The projection is done by hand and the
 *       resulting mesh is clipped to the active GUI scissor.</li>
 *   <li><b>Press</b> keeps playing its sunken dip while pending; the activation
 *       fires only once the press passes a minimum duration.</li>
 * </ul>
 *
 * <p>Callers drive the press through {@link #beginPress}/{@link #isPending}/
 * {@link #consumeActivation}.
 */
public final class ModulesBannerFeedback {
    /** Minimum time the press dip plays before the activation fires
     *  (see {@code consumeActivation}). */
    private static final long PRESS_NANOS = 90_000_000L;
    /** Hover scale swell. */
    private static final float HOVER_SCALE = 0.03F;
    /** Press: width shrinks slightly, height dips more — read as a sink, not a squeeze. */
    private static final float PRESS_SCALE_X = 0.03F;
    /**
     * At full press with no hover, scaleX is 0.97 and scaleY is 0.91. With full hover they are
     * 1.03 × 0.97 and 1.03 × 0.91.
     */
    private static final float PRESS_SCALE_Y = 0.09F;
    /** Yaw / pitch in radians at full lean. */
    private static final double TILT_RAD = 0.14;
    private static final double TILT_X_RAD = 0.18;
    /** Frame-rate-independent approach ({@code k = 1 - exp(-dt/TAU)}). */
    private static final double TAU = 0.033;
    /**
     * This matches PRESS_NANOS (90 ms), so the dip curve finishes by the earliest activation.
     */
    private static final float PRESS_IN_MS = 90F;

    // Animation state.
    private float hover, tiltX, tiltY, press;
    /**
     * -1 means no frame seen yet, for both timestamps.
     */
    private long lastFrame = -1;
    private long pressFrame = -1;
    private boolean pending;
    private boolean activated;

    public void update(long frame, boolean hovered, float tx, float ty) {
        // Frames are nanosecond timestamps. The first call assumes 1/60 s, and a backwards clock
        // gives a step of 0. At 1/60 s, k = 1 - exp(-0.505) ≈ 0.40.
        double seconds = lastFrame < 0 ? 1.0 / 60 : Math.max(0, frame - lastFrame) / 1e9;
        lastFrame = frame;
        float k = (float) (1.0 - Math.exp(-seconds / TAU));
        hover += ((hovered ? 1F : 0F) - hover) * k;
        // Targets are clamped to [-1, 1], so the angles never exceed TILT_RAD and TILT_X_RAD.
        tiltX += ((hovered ? Math.clamp(tx, -1F, 1F) : 0F) - tiltX) * k;
        tiltY += ((hovered ? Math.clamp(ty, -1F, 1F) : 0F) - tiltY) * k;
        // Snap to the target once the approach gets within 1e-4, so the
        // idle fast path in draw engages instead of rendering the mesh forever.
        if (Math.abs(hover - (hovered ? 1F : 0F)) < 1e-4F) hover = hovered ? 1F : 0F;
        if (Math.abs(tiltX - (hovered ? Math.clamp(tx, -1F, 1F) : 0F)) < 1e-4F)
            tiltX = hovered ? Math.clamp(tx, -1F, 1F) : 0F;
        if (Math.abs(tiltY - (hovered ? Math.clamp(ty, -1F, 1F) : 0F)) < 1e-4F)
            tiltY = hovered ? Math.clamp(ty, -1F, 1F) : 0F;

        if (pending) {
            // Press timing starts at the first update after beginPress, not at beginPress itself.
            if (pressFrame < 0) pressFrame = frame;
            float p = Math.clamp((frame - pressFrame) / (PRESS_IN_MS * 1e6F), 0F, 1F);
            // press is 1 on the first pending frame, 0.5 halfway, and 0 from 90 ms on. It is left
            // unchanged once pending clears.
            press = 1F - p * p * (3F - 2F * p); // smoothstep in
        }
    }

    public boolean beginPress() {
        // activated is never cleared in this class, so each instance accepts exactly one press.
        if (pending || activated) return false;
        pending = true;
        return true;
    }

    public boolean isPending() { return pending; }

    /**
     * Fires once the press has been pending for at least
     * {@link #PRESS_NANOS} since its first animated frame; returns
     * {@code true} exactly once.
     */
    public boolean consumeActivation(long frame) {
        // pressFrame is set only by update, so activation cannot fire before update has run while
        // pending.
        if (!pending || pressFrame < 0 || frame - pressFrame < PRESS_NANOS) return false;
        pending = false;
        activated = true;
        return true;
    }

    public float scaleX() { return (1F + HOVER_SCALE * hover) * (1F - PRESS_SCALE_X * press); }
    public float scaleY() { return (1F + HOVER_SCALE * hover) * (1F - PRESS_SCALE_Y * press); }

    /**
     * Projects a texture-plane point (screen px, centre-origin) under the
     * current tilt + scale. Math lives here, the vertex emission in
     * {@link #draw}.
     */
    Vector2f project(float px, float py) {
        // tiltX drives rotation about the vertical axis; tiltY, negated, drives rotation about the
        // horizontal axis.
        double ay = tiltX * TILT_RAD, ax = -tiltY * TILT_X_RAD;
        double rx = px * Math.cos(ay);
        double rz = -px * Math.sin(ay);
        double ry2 = py * Math.cos(ax) - rz * Math.sin(ax);
        double rz2 = py * Math.sin(ax) + rz * Math.cos(ax);
        // The viewer sits at 500px. rz2 = 50 gives persp 0.9, enlarging the point by about 1.11;
        // rz2 = -50 gives 1.1, about 0.91.
        double persp = 1.0 - rz2 / 500.0;
        return new Vector2f((float) (rx / persp) * scaleX(), (float) (ry2 / persp) * scaleY());
    }

    public void draw(class_332 g, class_2960 sprite, int left, int top, int w, int h, int alpha) {
        // alpha must be 0–255 to stay in the top byte. White RGB leaves the sprite colours
        // untouched.
        int argb = (alpha << 24) | 0xFFFFFF;
        // Exact float comparison works because update snaps each value to its target.
        if (hover == 0F && tiltX == 0F && tiltY == 0F && press == 0F) {
            g.method_52707(net.minecraft.class_10799.field_56883, sprite,
                    left, top, w, h, argb);
            return;
        }
        class_1059 atlas = class_310.method_1551().method_72703()
                .method_73025(net.minecraft.class_10725.field_56385);
        class_1058 s = atlas.method_4608(sprite);
        // Tessellate the texture plane into COLUMNS x ROWS projective
        // quads so the perspective divide bends the image too — a single
        // quad would interpolate its corner UVs linearly across the
        // tilted face and flatten the picture. Positions are routed
        // through DrawContext's matrix stack so any ambient transform
        // composes exactly.
        final int COLUMNS = 12, ROWS = 4;
        // 12 × 4 cells × 4 corners × (x, y, u, v) = 768 floats.
        float[] v = new float[COLUMNS * ROWS * 4 * 4];
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        int o = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                for (int corner = 0; corner < 4; corner++) {
                    // The corners go (c,r), (c,r+1), (c+1,r+1), (c+1,r), giving every cell the
                    // same winding.
                    int cu = c + (corner >= 2 ? 1 : 0), cv = r + (corner == 1 || corner == 2 ? 1 : 0);
                    float uu = (float) cu / COLUMNS, vv = (float) cv / ROWS;
                    Vector2f p = project((uu - .5F) * w, (vv - .5F) * h);
                    p.add(left + w * .5F, top + h * .5F);
                    // Bounds are taken after the matrix transform so they share a space with the
                    // scissor.
                    g.method_51448().transformPosition(p);
                    minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
                    maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
                    v[o++] = p.x;
                    v[o++] = p.y;
                    v[o++] = s.method_4594() + uu * (s.method_4577() - s.method_4594());
                    v[o++] = s.method_4593() + vv * (s.method_4575() - s.method_4593());
                }
            }
        }
        // Bounding box of the projected mesh, intersected with the active
        // GUI scissor so panel/page scroll clipping is respected.
        class_8030 box = new class_8030((int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.ceil(maxX) - (int) Math.floor(minX), (int) Math.ceil(maxY) - (int) Math.floor(minY));
        class_8030 scissor = g.field_44659.method_70863();
        if (scissor != null) box = box.method_49701(scissor);
        if (box != null) // null ⇒ fully clipped: nothing to draw
            g.field_59826.method_70919(new BannerMesh(
                    GameCompatibility.textureSetup(atlas), v, argb, scissor, box));
    }

    private record BannerMesh(class_11231 textureSetup, float[] v, int color,
                              class_8030 scissorArea, class_8030 bounds) implements class_11244 {
        @Override public RenderPipeline comp_4055() { return net.minecraft.class_10799.field_56883; }
        @Override public void method_70917(class_4588 vc) {
            // A stride of 4 matches the x, y, u, v layout written by draw.
            for (int i = 0; i < v.length; i += 4)
                vc.method_22912(v[i], v[i + 1], 0F).method_22913(v[i + 2], v[i + 3]).method_39415(color);
        }
        @Override public class_11231 comp_4056() { return textureSetup; }
        @Override public class_8030 comp_4069() { return scissorArea; }
        @Override public class_8030 comp_4274() { return bounds; }
    }
}
