/*
 * Two hooks in class_757 route zoom through static ZoomModule calls. The value returned by
 * method_3196 is passed with its changingFov flag to ZoomModule.renderedFov. The hand render call
 * inside method_3172 is skipped whenever ZoomModule.shouldHideHands() is true. Neither hook keeps
 * any state of its own.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.render.ZoomModule;

import net.minecraft.class_11659;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_757.class)
public abstract class ZoomFovMixin {
    /**
     * Apply the smooth zoom factor to the final fov at the return point.
     */
    @ModifyReturnValue(method = "method_3196", at = @At("RETURN"))
    private float brisarix$applySmoothZoom(final float vanillaFov, final class_4184 camera, final float tickProgress, final boolean changingFov) {
        // vanillaFov is the value method_3196 already computed, so zoom is applied on top of every
        // vanilla adjustment. The double result is narrowed back to float.
        return (float) ZoomModule.renderedFov(vanillaFov, changingFov);
    }

    /**
     * Hide the first person hands while the zoom module asks for it.
     */
    @WrapOperation(
            method = "method_3172",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"
            )
    )
    private void brisarix$hideHandsBelowThreshold(final class_759 renderer, final float tickProgress,
                                                  final class_4587 matrices, final class_11659 commandQueue,
                                                  final class_746 player, final int light,
                                                  final Operation<Void> original) {
        // When hands are hidden, the original method_22976 call does not run at all for that
        // method_3172 call.
        if (!ZoomModule.shouldHideHands()) {
            original.call(renderer, tickProgress, matrices, commandQueue, player, light);
        }
    }
}
