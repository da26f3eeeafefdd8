package com.brisarix.client.cosmetics.headwear;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_7833;

/**
 * Draws the worn hat mesh on the player's head, optionally lifted and tipped forward.
 */
public final class HatFeatureRenderer extends class_3887<class_10055, class_591> {

    /**
     * Converts mesh pixels to model units, at 16 pixels per unit.
     */
    private static final float PX = 1 / 16f;
    /** Vertical offset, in pixels, added to every mesh vertex so the hat sits on the head. */
    static final float SEAT = 7.9f;
    /** Pivot, in pixels, about which the hat is tipped. */
    private static final float TIP_PIVOT_Y = 8.02f;
    private static final float TIP_PIVOT_Z = -3.5f;
    private static final float TIP_LIFT = 3.5f;
    private static final float TIP_LIFT_DEGREES = 1.5f;
    private static final float TIP_FULL_DEGREES = 12f;

    public HatFeatureRenderer(class_3883<class_10055, class_591> context) {
        super(context);
    }

    static boolean hidden(class_10055 state) {
        return state.field_53333 || state.field_53542 || !state.field_55309.method_7960();
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            class_10055 state, float limbAngle, float limbDistance) {
        HatRenderBridge.Worn worn = state.getData(HatRenderBridge.HAT);
        if (worn == null || hidden(state)) return;
        matrices.method_22903();
        method_17165().method_63512().method_22703(matrices);
        method_17165().field_3398.method_22703(matrices);
        // The first degrees of tip only lift the hat; beyond that it also rotates about the pivot.
        float magnitude = Math.abs(worn.tipDegrees());
        if (magnitude != 0f) {
            // The lift ramps linearly over the first 1.5 degrees: at 0.75 it is 1.75 px, and from
            // 1.5 on it is the full 3.5 px. Negative y raises the hat because Draw negates mesh y.
            matrices.method_46416(0f, -TIP_LIFT * Math.min(1f, magnitude / TIP_LIFT_DEGREES) * PX, 0f);
            // The remainder is stretched so that 12 still gives 12 degrees. At 6, the hat turns (6
            // − 1.5) × 12 / 10.5 ≈ 5.14 degrees.
            float degrees = Math.max(0f, magnitude - TIP_LIFT_DEGREES) * TIP_FULL_DEGREES
                    / (TIP_FULL_DEGREES - TIP_LIFT_DEGREES);
            if (degrees > 0f) {
                // Move to the pivot, rotate, then move back, so the hat turns about the pivot
                // rather than the head origin. The two translations must stay exact opposites.
                matrices.method_46416(0f, -TIP_PIVOT_Y * PX, TIP_PIVOT_Z * PX);
                matrices.method_22907(class_7833.field_40714.rotationDegrees(degrees));
                matrices.method_46416(0f, TIP_PIVOT_Y * PX, -TIP_PIVOT_Z * PX);
            }
        }
        queue.method_73483(matrices, class_12249.method_75994(worn.texture()), new Draw(worn.mesh(), light));
        matrices.method_22909();
    }

    /** Emits the mesh in the head part's space: x and y of positions and normals are negated, and
     * positions are scaled from pixels and raised by {@link #SEAT}. */
    private record Draw(HatMesh mesh, int light) implements class_11659.class_11660 {
        @Override
        public void render(class_4587.class_4665 entry, class_4588 consumer) {
            for (int v = 0; v < mesh.vertexCount(); v++) {
                // Negating x and y together is a half turn, not a mirror, so face winding and the
                // matching normals stay consistent. With SEAT added, a vertex at y 0 lands at -7.9
                // px.
                consumer.method_56824(entry,
                                -mesh.value(v, 0) * PX,
                                -(mesh.value(v, 1) + SEAT) * PX,
                                mesh.value(v, 2) * PX)
                        .method_39415(-1)
                        .method_22913(mesh.value(v, 3), mesh.value(v, 4))
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_60831(entry, -mesh.value(v, 5), -mesh.value(v, 6), mesh.value(v, 7));
            }
        }
    }
}
