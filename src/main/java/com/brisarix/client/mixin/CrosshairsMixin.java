/*
 * Intercepts the first method_52706 sprite draw in class_329's method_1736. CrosshairsBridge
 * decides on each call whether to draw its own crosshair with the shadowed client or let the
 * vanilla draw through.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.visual.CrosshairsBridge;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Swaps the vanilla crosshair texture draw for the crosshairs editor's renderer. */
@Mixin(class_329.class)
public abstract class CrosshairsMixin {
    @Shadow @Final private class_310 field_2035;

    /**
     * ordinal = 0 selects only the first matching draw call in method_1736; later calls with the
     * same signature are left alone.
     */
    @WrapOperation(
        method = "method_1736",
        at = @At(
            value = "INVOKE",
            ordinal = 0,
            target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"
        )
    )
    private void brisarix$drawCrosshair(class_332 context, RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, Operation<Void> original) {
        // The check runs on every call, so switching the replacement on or off takes effect on the
        // next frame. When replacing, the vanilla pipeline, sprite, position and size arguments
        // are ignored.
        if (CrosshairsBridge.replacesCrosshair()) {
            CrosshairsBridge.render(context, field_2035);
        } else {
            original.call(context, pipeline, sprite, x, y, width, height);
        }
    }
}
