package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.badge.BadgeBridge;

import net.minecraft.class_11689;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * After vanilla draws a label on the see-through text layer, redraws the label's
 * {@link BadgeBridge} badge, if any, fully opaque and without a background.
 * Labels without a badge are left untouched.
 */
@Mixin(class_11689.class)
public abstract class LabelCommandRendererMixin {

    /**
     * The vanilla draw always runs first. The badge copy is drawn over it with the same position,
     * matrix and light.
     */
    @WrapOperation(
            method = "method_73014",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V")
    )
    private void brisarix$opaqueSeeThroughBadge(class_327 textRenderer, class_2561 text, float x, float y, int color,
                                                boolean shadow, Matrix4f matrix, class_4597 vertexConsumers,
                                                class_327.class_6415 layerType, int backgroundColor, int light,
                                                Operation<Void> original) {
        original.call(textRenderer, text, x, y, color, shadow, matrix, vertexConsumers, layerType, backgroundColor, light);

        // Only the see-through layer gets the badge redraw.
        if (layerType != class_327.class_6415.field_33994) return;
        // Null means the label has no badge, so nothing more is drawn.
        class_2561 badge = BadgeBridge.badgeOf(text);
        // OR-ing in 0xFF000000 makes the color opaque. For example, 0x20FFFFFF becomes 0xFFFFFFFF.
        if (badge == null) return;

        // Opaque copy: alpha forced to 0xFF, and background 0 so no second background quad is drawn.
        original.call(textRenderer, badge, x, y, color | 0xFF000000, shadow, matrix, vertexConsumers, layerType, 0, light);
    }
}
