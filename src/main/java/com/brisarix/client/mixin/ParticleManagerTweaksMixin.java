/*
 * Filters and resizes particles created through method_3056 using ParticleTweaksModule. A HEAD
 * hook returns null for hidden types before creation, and a RETURN hook applies the global scale
 * to the particle that was made.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.ParticleTweaksModule;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_702.class)
public abstract class ParticleManagerTweaksMixin {
    @Inject(method = "method_3056(Lnet/minecraft/class_2394;DDDDDD)Lnet/minecraft/class_703;", at = @At("HEAD"), cancellable = true)
    private void brisarix$hide(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<class_703> cir) {
        // Setting the return value at HEAD cancels the method, so no particle of a hidden type is
        // built.
        if (ParticleTweaksModule.hidden(parameters.method_10295())) cir.setReturnValue(null);
    }

    @Inject(method = "method_3056(Lnet/minecraft/class_2394;DDDDDD)Lnet/minecraft/class_703;", at = @At("RETURN"))
    private void brisarix$size(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<class_703> cir) {
        class_703 particle = cir.getReturnValue();
        float scale = ParticleTweaksModule.scale();
        // The null check covers calls that produced no particle; a scale of exactly 1.0 leaves the
        // particle untouched.
        if (particle != null && scale != 1.0F) particle.method_3087(scale);
    }
}
