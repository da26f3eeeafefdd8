/*
 * Keeps SaturationBridge in step with two packet handlers of class_634. In method_11122, the three
 * values of the class_2749 packet go to onHealthUpdate just before the call to
 * class_746.method_3138. In method_49034, the call to class_1297.method_48922 is wrapped so that
 * onDamaged sees the entity and source before the original runs.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.hud.SaturationBridge;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2749;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class SaturationNetworkMixin {
    @Inject(
        method = "method_11122",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_746;method_3138(F)V"
        )
    )
    private void brisarix$reconcileHunger(class_2749 packet, CallbackInfo ci) {
        // field_1724 is read fresh here and passed as is.
        SaturationBridge.onHealthUpdate(
            class_310.method_1551().field_1724,
            packet.method_11833(),
            packet.method_11831(),
            packet.method_11834()
        );
    }

    @WrapOperation(
        method = "method_49034",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_48922(Lnet/minecraft/class_1282;)V")
    )
    private void brisarix$chargeDamage(class_1297 entity, class_1282 source, Operation<Void> original) {
        SaturationBridge.onDamaged(class_310.method_1551().field_1724, entity, source);
        // This call must stay; without it, method_48922 would no longer run for the entity at all.
        original.call(entity, source);
    }
}
