package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.EnergyBackground;

import net.minecraft.class_10151;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Piggybacks on the post shader load step to also start building the title
 * screen shaders.
 */
@Mixin(class_10151.class)
public abstract class TitleShaderPrecompileMixin {
    /**
     * TAIL so precompiling starts only after the post shader load step has run to its end.
     */
    @Inject(
            method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V",
            at = @At("TAIL"))
    private void brisarix$prebuildTitleShaders(final CallbackInfo ci) {
        EnergyBackground.precompile();
    }
}
