/*
 * Draws the shield model with a texture supplied through item render data instead of the item
 * stack. dress rewires the first layer of an item render state to this renderer and the given
 * texture, setting a shield pose from vanilla when that layer had no shield renderer. method_65694
 * then draws the model's two parts with that texture under a Y/Z flip, and method_72175 reports
 * the model's vertices under the same flip, so the drawn geometry and the reported vertices line
 * up.
 */
package com.brisarix.client.store;

import com.brisarix.client.mixin.ItemLayerRenderStateAccessor;
import com.brisarix.client.mixin.StoreItemRenderStateAccessor;

import java.util.function.Consumer;

import net.minecraft.class_10444;
import net.minecraft.class_10509;
import net.minecraft.class_10515;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_600;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws the vanilla shield model with a preview texture. The transforms mirror the vanilla shield
 * display poses for held, first-person and blocking views.
 */
public final class StoreShieldRenderer implements class_10515<class_2960> {
    /**
     * Built directly in block units rather than through transform, so its translation is not
     * divided by 16.
     */
    static final class_804 BLOCKING = new class_804(
            new Vector3f(45, 155, 0),
            new Vector3f(-0.218125f, 0.6875f, -0.125f),
            new Vector3f(1)
    );
    /**
     * The remaining poses go through transform: HELD's translation 10, 6, -4 becomes 0.625, 0.375,
     * -0.25.
     */
    private static final class_804 BLOCKING_LEFT = transform(
            45, 155, 0, 11.51f, 7, 2.5f, 1
    );
    private static final class_804 HELD = transform(0, 90, 0, 10, 6, -4, 1);
    private static final class_804 HELD_LEFT = transform(0, 90, 0, 10, 6, 12, 1);
    private static final class_804 FIRST = transform(0, 180, 5, -10, 2, -10, 1.25f);
    private static final class_804 FIRST_LEFT = transform(0, 180, 5, 10, 0, -10, 1.25f);
    private static final class_804 FIRST_BLOCKING = transform(0, 180, -5, -15, 5, -11, 1.25f);
    private static final class_804 FIRST_BLOCKING_LEFT = transform(0, 180, -5, 5, 5, -11, 1.25f);

    private final class_600 model = new class_600(class_600.method_32039().method_32109());

    /**
     * Rotation is kept as given, the translation is divided by 16 and the scale is applied
     * uniformly on all axes.
     */
    private static class_804 transform(float rx, float ry, float rz, float x, float y, float z, float scale) {
        return new class_804(
                new Vector3f(rx, ry, rz),
                new Vector3f(x / 16, y / 16, z / 16),
                new Vector3f(scale)
        );
    }

    /**
     * Any display context not listed, including the field_4320 the store preview passes, gets
     * BLOCKING or HELD.
     */
    static class_804 vanilla(class_811 display, boolean blocking) {
        return switch (display) {
            case field_4323 -> blocking ? BLOCKING_LEFT : HELD_LEFT;
            case field_4322 -> blocking ? FIRST_BLOCKING : FIRST;
            case field_4321 -> blocking ? FIRST_BLOCKING_LEFT : FIRST_LEFT;
            default -> blocking ? BLOCKING : HELD;
        };
    }

    public void dress(class_10444 item, class_2960 texture, class_811 display, boolean blocking) {
        StoreItemRenderStateAccessor state = (StoreItemRenderStateAccessor) item;
        // With no active layers the state is left untouched.
        if (state.brisarix$activeLayerCount() == 0) {
            return;
        }
        class_10444.class_10446 layer = state.brisarix$previewLayers()[0];
        class_10515<?> current = ((ItemLayerRenderStateAccessor) layer).brisarix$specialRenderer();
        /* Layers not already drawn by a shield renderer get the vanilla shield pose and become the only layer. */
        if (!(current instanceof class_10509) && !(current instanceof StoreShieldRenderer)) {
            layer.method_67993(vanilla(display, blocking));
            state.brisarix$setActiveLayerCount(1);
        }
        // Attaches this renderer with the texture as its data before method_70947 is called on the
        // item.
        layer.method_65617(this, texture);
        item.method_70947();
    }

    /**
     * Returns null because the texture arrives through dress, not through the stack.
     */
    @Override public class_2960 method_65695(class_1799 stack) {return null;}

    @Override
    public void method_65694(
            class_2960 texture, class_811 context, class_4587 matrices, class_11659 submit, int light, int overlay,
            boolean glint, int outline
    ) {
        // A layer with no texture draws nothing.
        if (texture == null) {
            return;
        }
        // The push/pop pair keeps the flip from leaking into later draws; the glint is applied
        // only to the second part.
        matrices.method_22903();
        matrices.method_22905(1, -1, -1);
        submit.method_73494(
                model.method_23775(), matrices, model.method_23500(texture), light, overlay, null, false, false,
                -1, null, outline
        );
        submit.method_73494(
                model.method_23774(), matrices, model.method_23500(texture), light, overlay, null, false, glint,
                -1, null, outline
        );
        matrices.method_22909();
    }

    public void method_72175(Consumer<Vector3fc> vertices) {
        // A fresh stack with the same flip as method_65694, so the reported vertices match the
        // drawn geometry.
        class_4587 matrices = new class_4587();
        matrices.method_22905(1, -1, -1);
        model.method_63512().method_72152(matrices, vertices);
    }
}
