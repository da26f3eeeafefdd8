/*
 * After method_62484 computes its color int, the result is combined through
 * class_9848.method_61322 with the light color stored under PoseBridge.LIGHT in the render state.
 * States without that entry keep the vanilla value.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.rig.PoseBridge;

import net.minecraft.class_10042;
import net.minecraft.class_922;
import net.minecraft.class_9848;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixes the title screen light color into the entity render color when the
 * render state carries one.
 */
@Mixin(class_922.class)
public abstract class TitleFigureTintMixin {
    @Inject(method = "method_62484", at = @At("RETURN"), cancellable = true)
    private void brisarix$lightTitleFigure(final class_10042 state, final CallbackInfoReturnable<Integer> cir) {
        // The boxed Integer lets a missing entry (null) be told apart from any color value,
        // including 0.
        final Integer light = state.getData(PoseBridge.LIGHT);
        if (light != null) {
            cir.setReturnValue(class_9848.method_61322(cir.getReturnValueI(), light));
        }
    }
}
