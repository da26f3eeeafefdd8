/*
 * Calls EffectInfoBridge.render with the context, the class_1293 local and two int locals as x and
 * y. It runs after each class_332.method_52707 call inside class_329.method_1765, so the bridge
 * draws after that call at the same position.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.brisarix.client.modules.hud.EffectInfoBridge;

import net.minecraft.class_1293;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class StatusEffectDecorationMixin {
    /**
     * Shift.AFTER places the hook after the call. Ordinals 2 and 3 select the third and fourth int
     * locals in scope, so adding int locals earlier in method_1765 would change which values
     * arrive.
     */
    @Inject(
        method = "method_1765",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V",
            shift = At.Shift.AFTER
        )
    )
    private void brisarix$decorateEffectIcon(
        class_332 context,
        class_9779 tickCounter,
        CallbackInfo ci,
        @Local class_1293 effect,
        @Local(ordinal = 2) int x,
        @Local(ordinal = 3) int y
    ) {
        EffectInfoBridge.render(context, effect, x, y);
    }
}
