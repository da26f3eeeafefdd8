/*
 * Wraps the network handler's call to the particle manager's method_3061 inside method_11160. The
 * emitter is added as many times as ParticleTweaksModule.emitCount gives for the particle type.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.visual.ParticleTweaksModule;

import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_634;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_634.class)
public abstract class ParticleHitEmitterMixin {
    @WrapOperation(method = "method_11160", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_702;method_3061(Lnet/minecraft/class_1297;Lnet/minecraft/class_2394;)V"))
    private void brisarix$repeatHitEmitter(class_702 manager, class_1297 entity, class_2394 parameters, Operation<Void> original) {
        // A count of 0 or below makes no call at all, while 3 adds three emitters.
        int count = ParticleTweaksModule.emitCount(parameters.method_10295());
        for (int i = count; i > 0; i--) original.call(manager, entity, parameters);
    }
}
