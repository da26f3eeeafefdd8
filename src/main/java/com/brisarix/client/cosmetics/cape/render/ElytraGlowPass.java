/*
 * The pass is set up with set() and optionally light(), and render() then draws every cell of the
 * wing face as four corners, one row tall. For viewed or parallax mappings, aim() runs first and
 * stores the eye in wing pixel space in eyeX..eyeW, which vertex() and parallaxVertex() both read.
 * Sheet mappings use fixed texture coordinates. Other mappings get u, v and coverage from
 * mapping.sample, and parallax mappings carry a packed view direction instead. drawsOnWings()
 * gates all drawing.
 */
package com.brisarix.client.cosmetics.cape.render;

import com.brisarix.client.cosmetics.cape.CapeLayerMapping;
import com.brisarix.client.cosmetics.cape.CapeParallaxLayer;
import com.brisarix.client.cosmetics.cape.ElytraWingFace;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10366;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws a cape glow layer onto one elytra wing, cell by cell across the wing
 * face, as a small immediate-mode pass.
 */
public final class ElytraGlowPass implements class_11659.class_11660 {
    /**
     * Converts pixel units to model units, e.g. the plate depth 3.05 becomes about 0.19.
     */
    private static final float PX = 1f / 16f;

    /**
     * Picks the mirrored side in the ElytraWingFace helpers, the corner order and the sign of
     * viewLeft.
     */
    private final boolean left;
    /**
     * Stays null until set(), and render() dereferences it, so set() must be called first.
     */
    private CapeGlowPass layer;
    private ElytraWingFace face = ElytraWingFace.rectangle();

    /** Reused scratch state for the eye position in wing space. */
    private final Matrix4f inverse = new Matrix4f();
    private final Vector4f eye = new Vector4f();
    /**
     * A homogeneous eye: eyeW 0 makes it a direction and 1 a point; before aim() runs it is the
     * direction (0,0,1).
     */
    private float eyeX, eyeY, eyeZ = 1f, eyeW;
    /**
     * Receives u, v and coverage from mapping.sample.
     */
    private final float[] uv = new float[3];
    /**
     * Only parallaxVertex() uses this value.
     */
    private int light = 0x00F000F0;

    public ElytraGlowPass(boolean left) {
        this.left = left;
    }

    public void set(CapeGlowPass layer, ElytraWingFace face) {
        this.layer = layer;
        this.face = face;
        // Resets light so a value from an earlier layer does not carry over; call light() after
        // set().
        this.light = 0x00F000F0;
    }

    public void light(int packedLight) {
        this.light = packedLight;
    }

    /**
     * @return true when the layer can be drawn on the wings: it is not lit,
     * does not reveal, is not quad-based and does not follow a travelling path.
     */
    public static boolean drawsOnWings(CapeGlowPass layer) {
        CapeLayerMapping mapping = layer.mapping();
        // A null path is allowed; only a path that travels is excluded.
        return !layer.lit() && !layer.reveals() && !mapping.isQuads()
            && (mapping.path() == null || !mapping.path().travels());
    }

    @Override
    public void render(class_4587.class_4665 entry, class_4588 consumer) {
        CapeLayerMapping mapping = layer.mapping();
        if (!drawsOnWings(layer)) return;

        if (mapping.isViewed() || mapping.isParallax()) {
            // An orthographic projection turns the eye into a direction rather than a point.
            boolean orthographic = RenderSystem.getProjectionType() == class_10366.field_54954;
            aim(entry.method_23761(), orthographic);
        }

        for (int i = 0; i < face.cellCount(); i++) {
            float x0 = face.column0(i), x1 = face.column1(i);
            float row0 = face.row(i), row1 = row0 + 1;
            // The left wing starts at x1 and goes round the other way, so its winding is reversed
            // relative to the right wing.
            if (left) {
                vertex(entry, consumer, mapping, x1, row0);
                vertex(entry, consumer, mapping, x0, row0);
                vertex(entry, consumer, mapping, x0, row1);
                vertex(entry, consumer, mapping, x1, row1);
            } else {
                vertex(entry, consumer, mapping, x0, row0);
                vertex(entry, consumer, mapping, x1, row0);
                vertex(entry, consumer, mapping, x1, row1);
                vertex(entry, consumer, mapping, x0, row1);
            }
        }
    }

    private void vertex(class_4587.class_4665 entry, class_4588 consumer,
                        CapeLayerMapping mapping, float column, float row) {
        float modelX = ElytraWingFace.localX(left, column);
        float modelY = ElytraWingFace.localY(row);
        // Wing plate depth in pixels.
        float modelZ = 3.05f;

        if (mapping.isParallax()) {
            parallaxVertex(entry, consumer, column, row, modelX, modelY, modelZ);
            return;
        }

        float a;
        float u, v;
        // Fixed sheet position, e.g. column 2, row 3 gives u = 38/64 = 0.59375 and v = 5/32 =
        // 0.15625, at full strength.
        if (mapping.isSheet()) {
            u = (36f + column) / 64f;
            v = (2f + row) / 32f;
            a = layer.strength();
        } else {
            // Normalized direction towards the eye for viewed mappings.
            float viewX = 0f, viewY = 0f, viewZ = 1f;
            if (mapping.isViewed()) {
                // With eyeW 0 this is the same eye direction for every vertex; with eyeW 1 it runs
                // from this vertex to the eye point.
                viewX = eyeX - modelX * eyeW;
                viewY = eyeY - modelY * eyeW;
                viewZ = eyeZ - modelZ * eyeW;
                float length = (float) Math.sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ);
                // A vertex sitting at the eye has no direction, so it falls back to (0,0,1).
                if (length > 1.0e-5f) {
                    viewX /= length; viewY /= length; viewZ /= length;
                } else {
                    viewX = 0f; viewY = 0f; viewZ = 1f;
                }
            }
            mapping.sample(layer.frame(), ElytraWingFace.faceX(left, column),
                ElytraWingFace.faceY(row), viewX, viewY, viewZ, uv);
            u = uv[0]; v = uv[1];
            // Clamping keeps the alpha between 0 and the layer strength.
            float coverage = Math.max(0f, Math.min(1f, uv[2]));
            a = layer.strength() * coverage;
        }
        // Alpha goes in the top byte over white, e.g. a = 0.5 gives round(127.5) = 128, so the
        // colour is 0x80FFFFFF.
        int color = (Math.round(a * 255f) << 24) | 0xFFFFFF;
        consumer.method_56824(entry, modelX * PX, modelY * PX, modelZ * PX).method_39415(color)
            .method_22913(u, v).method_22922(class_4608.field_21444)
            .method_60803(0x00F000F0).method_60831(entry, 0f, 0f, 1f);
    }

    private void parallaxVertex(class_4587.class_4665 entry, class_4588 consumer,
                                float column, float row,
                                float modelX, float modelY, float modelZ) {
        float viewX = eyeX - modelX * eyeW;
        float viewY = eyeY - modelY * eyeW;
        float viewZ = eyeZ - modelZ * eyeW;
        float length = (float) Math.sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ);
        float viewLeft = 0f, viewUp = 0f;
        if (length > 1.0e-5f) {
            // The sign flips on the left wing so both wings report sideways view in the same
            // mirrored sense; at zero length both stay 0.
            viewLeft = (left ? -viewX : viewX) / length;
            viewUp = viewY / length;
        }
        // u and v scale the cell grid, e.g. column 5, row 10 gives 0.5, 0.5; the packed view takes
        // the slot the other path fills with class_4608.field_21444.
        consumer.method_56824(entry, modelX * PX, modelY * PX, modelZ * PX).method_39415(0xFFFFFFFF)
            .method_22913(column / 10f, row / 20f)
            .method_22922(CapeParallaxLayer.packView(viewLeft, viewUp))
            .method_60803(light).method_60831(entry, 0f, 0f, 1f);
    }

    private void aim(Matrix4f positionMatrix, boolean orthographic) {
        positionMatrix.invert(inverse);
        // In view space, perspective uses the origin point (0,0,0,1) and orthographic uses the
        // direction (0,0,1,0); the inverse carries that into model space.
        eye.set(0f, 0f, orthographic ? 1f : 0f, orthographic ? 0f : 1f);
        inverse.transform(eye);
        // Perspective divides by w and by PX, e.g. w 1 and x 0.5 give eyeX 8 pixels; a w of 0 is
        // treated as 1, and a direction keeps its scale because it is normalized later.
        float scale = orthographic ? 1f : 1f / (PX * (eye.w == 0f ? 1f : eye.w));
        eyeX = eye.x * scale;
        eyeY = eye.y * scale;
        eyeZ = eye.z * scale;
        eyeW = orthographic ? 0f : 1f;
        // A singular matrix can give non-finite values, which fall back to the direction (0,0,1).
        if (!Float.isFinite(eyeX) || !Float.isFinite(eyeY) || !Float.isFinite(eyeZ)) {
            eyeX = 0f; eyeY = 0f; eyeZ = 1f; eyeW = 0f;
        }
    }
}
