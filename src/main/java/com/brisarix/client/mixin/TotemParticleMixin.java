/*
 * A TAIL injection on the class_734 constructor passes the enabled Totem Tweaks particle size to
 * class_703.method_3087 for each new instance. When the module is missing or disabled, the
 * particle is left as vanilla built it.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.modules.visual.TotemTweaksModule;

import net.minecraft.class_4002;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_734;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Resizes vanilla totem particles when Totem Tweaks is enabled.
 */
@Mixin(class_734.class)
public abstract class TotemParticleMixin {
    /**
     * TAIL makes the size call run after all of the vanilla constructor's own setup. The
     * parameters only mirror the constructor signature so the injector matches it.
     */
    @Inject(
            method = "<init>",
            at = @At("TAIL")
    )
    private void brisarix$scaleVanillaTotemParticle(
            final class_638 world,
            final double x,
            final double y,
            final double z,
            final double velocityX,
            final double velocityY,
            final double velocityZ,
            final class_4002 spriteProvider,
            final CallbackInfo ci
    ) {
        // The result is null when Totem Tweaks is absent, of another type or disabled.
        final TotemTweaksModule tweaks = Brisarix.modules().getModule("Totem Tweaks").filter(TotemTweaksModule.class::isInstance).map(TotemTweaksModule.class::cast).filter(com.brisarix.client.core.module.Module::isEnabled).orElse(null);

        // The size is read again for every particle constructed, so a settings change applies to
        // particles created afterwards.
        if (tweaks != null) {
            ((class_703) (Object)this).method_3087((float) tweaks.getParticleSize());
        }
    }
}
