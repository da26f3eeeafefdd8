/*
 * Makes class_765.method_3313 behave as if the player had full-strength Night Vision while
 * FullBrightModule.isVisualOverrideActive() is true. One handler widens the first effect check and
 * the other replaces the strength lookup. Both read the same flag, so they always switch on and
 * off together.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.visual.FullBrightModule;

import net.minecraft.class_1309;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While FullBright is on, the lightmap is built as under Night Vision at full strength: dark areas
 * are brightened on this client only, world light is untouched.
 */
@Mixin(class_765.class)
public abstract class FullBrightMixin {
    /**
     * ordinal = 0 is the Night Vision check; the Conduit Power check after it is left alone.
     */
    @ModifyExpressionValue(
        method = "method_3313",
        at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/class_746;method_6059(Lnet/minecraft/class_6880;)Z")
    )
    private boolean brisarix$nightVision(boolean hasNightVision) {
        // The real effect still counts, so a player who has Night Vision keeps it whatever the
        // flag says.
        return hasNightVision || FullBrightModule.isVisualOverrideActive();
    }

    /**
     * The strength is not asked of the player while FullBright is on, since the player may have no
     * Night Vision effect to read it from.
     */
    @WrapOperation(
        method = "method_3313",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_757;method_3174(Lnet/minecraft/class_1309;F)F")
    )
    private float brisarix$nightVisionStrength(class_1309 entity, float tickProgress, Operation<Float> original) {
        // While the flag is on, the strength is fixed at 1.0F. When it is off, the original call
        // runs with its own arguments unchanged.
        return FullBrightModule.isVisualOverrideActive() ? 1.0F : original.call(entity, tickProgress);
    }
}
