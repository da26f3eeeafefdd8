/*
 * Replaces one unboxed Double in class_757.method_3192 with whatever EnchantGlintBridge.strength
 * returns for it. This lets the bridge pass the vanilla value through or put its own in its place.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.brisarix.client.modules.visual.EnchantGlintBridge;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the shaders' glint strength through {@link EnchantGlintBridge#strength(double)}, so the
 * Enchant Glint module's Strength is used while it is enabled.
 */
@Mixin(class_757.class)
public abstract class EnchantGlintStrengthMixin {
    /**
     * The glint strength option is the one Double that method_3192 unboxes, on its way into the
     * global shader settings.
     */
    @ModifyExpressionValue(method = "method_3192", at = @At(value = "INVOKE", target = "Ljava/lang/Double;doubleValue()D"))
    private double brisarix$glintStrength(double vanilla) {
        // The vanilla value is always passed in, so the bridge has something to return when it
        // makes no change.
        return EnchantGlintBridge.strength(vanilla);
    }
}
