/*
 * Post-processes the frame-rate limit returned by method_61937. PerformanceSettings.limitFps may
 * replace it, given the vanilla value, the shadowed field_52733 and the current
 * class_156.method_658 value.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.render.PerformanceSettings;

import net.minecraft.class_156;
import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_9919.class)
public abstract class PerformanceFpsLimiterMixin {
    @Shadow private long field_52733;

    /**
     * require = 0 makes the hook optional; if it doesn't apply, the vanilla limit stays.
     */
    @Inject(method = "method_61937", at = @At("RETURN"), cancellable = true, require = 0)
    private void brisarix$smartLimit(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(PerformanceSettings.limitFps(cir.getReturnValueI(), field_52733, class_156.method_658()));
    }
}
