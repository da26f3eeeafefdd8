/*
 * Wraps the particle manager emitter call inside method_11148 so that it can be dropped. In every
 * other case the original operation runs with the same arguments. The module lookup runs on each
 * wrapped call and gives null unless the module exists, has the right type and is enabled.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the totem particle emitter for the local player when Totem Tweaks is
 * enabled and local totem particles are turned off.
 */
@Mixin(class_634.class)
public abstract class TotemParticleHandlerMixin {
    @WrapOperation(
            method = "method_11148",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_702;method_3051(Lnet/minecraft/class_1297;Lnet/minecraft/class_2394;I)V"
            )
    )
    private void brisarix$filterLocalTotemParticles(final class_702 particleManager, final class_1297 entity,
                                                    final class_2394 effect, final int maxAge,
                                                    final Operation<Void> original) {
        final TotemTweaksModule tweaks = Brisarix.modules().getModule("Totem Tweaks").filter(TotemTweaksModule.class::isInstance).map(TotemTweaksModule.class::cast).filter(com.brisarix.client.core.module.Module::isEnabled).orElse(null);
        final class_310 client = class_310.method_1551();

        // All four conditions must hold to suppress the call: the effect type matches field_11220,
        // the entity is the client's field_1724, the module is enabled, and local particles are
        // off. Emitters for other entities always go through.
        if (effect.method_10295() == class_2398.field_11220 && entity == client.field_1724 && tweaks != null && !tweaks.isShowLocalTotemParticles()) {
            return;
        }

        // Returning without this call is the only thing that removes the emitter; otherwise the
        // original runs exactly once.
        original.call(particleManager, entity, effect, maxAge);
    }
}
