/*
 * Wraps class_329.method_58477 with two injections that give SaturationBridge the same context and
 * hunger bar coordinates. The HEAD one lets the bridge draw before vanilla's shanks and the TAIL
 * one after them. Neither cancels, so the vanilla drawing always runs in between.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.SaturationBridge;

import net.minecraft.class_1657;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws Saturation's exhaustion bar under the vanilla hunger shanks and its saturation outlines
 * and food preview over them. top and right are the hunger bar's own position.
 */
@Mixin(class_329.class)
public abstract class SaturationShanksMixin {
    @Inject(method = "method_58477", at = @At("HEAD"))
    private void brisarix$underShanks(class_332 context, class_1657 player, int top, int right, CallbackInfo ci) {
        // Only the context and position are passed here; the player is handed over only at TAIL.
        SaturationBridge.renderUnderShanks(context, top, right);
    }

    @Inject(method = "method_58477", at = @At("TAIL"))
    private void brisarix$overShanks(class_332 context, class_1657 player, int top, int right, CallbackInfo ci) {
        SaturationBridge.renderOverShanks(context, player, top, right);
    }
}
