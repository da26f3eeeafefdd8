/*
 * Wraps every option read in class_757's method_3198 and multiplies a Double result by
 * HurtCamModule.activeTiltFactor(); other results are returned unchanged.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.visual.HurtCamModule;

import net.minecraft.class_7172;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the option value read by the hurt tilt by {@link HurtCamModule#activeTiltFactor()}.
 */
@Mixin(class_757.class)
public abstract class HurtCamTiltMixin {

    /**
     * Every call to that option getter inside method_3198 is wrapped, not just one particular
     * option.
     */
    @WrapOperation(
            method = "method_3198",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;")
    )
    private Object brisarix$scaleHurtTilt(class_7172<?> option, Operation<Object> original) {
        // Vanilla's read runs first, so the factor scales whatever the option currently holds; a
        // factor of 0.5 halves it.
        Object value = original.call(option);
        // A non-Double value passes through untouched.
        return value instanceof Double d ? d * HurtCamModule.activeTiltFactor() : value;
    }
}
