/*
 * Runs at the end of class_761.method_22710 and passes its allocator, both matrices and a value
 * read from the camera to MotionBlurRenderer.render. Injecting at TAIL means the renderer works on
 * the completed world image rather than a partial one.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.brisarix.client.modules.visual.MotionBlurRenderer;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws Motion Blur over the finished world frame, before the hand and the HUD are drawn on top.
 */
@Mixin(class_761.class)
public abstract class MotionBlurMixin {
    /**
     * method_22710's first Matrix4f is the camera (view) matrix and its second the projection; the
     * renderer takes them the other way round.
     */
    @Inject(method = "method_22710", at = @At("TAIL"))
    private void brisarix$motionBlur(CallbackInfo ci,
                                     @Local(argsOnly = true) class_9922 allocator,
                                     @Local(argsOnly = true) class_4184 camera,
                                     @Local(argsOnly = true, ordinal = 0) Matrix4f cameraMatrix,
                                     @Local(argsOnly = true, ordinal = 1) Matrix4f projectionMatrix) {
        // projectionMatrix goes first and cameraMatrix second to match the renderer's parameter
        // order; passing them as captured would hand it the wrong transforms. The client comes
        // from the static class_310.method_1551() call, because the injected method's arguments do
        // not include it.
        MotionBlurRenderer.render(class_310.method_1551(), allocator, projectionMatrix, cameraMatrix, camera.method_71156());
    }
}
