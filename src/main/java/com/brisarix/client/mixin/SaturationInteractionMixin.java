/*
 * Feeds SaturationBridge from three actions on class_636. Each call passes field_1724 of the
 * shadowed class_310 in field_3712, not any player argument. method_75407 and method_2918 are
 * caught at HEAD, before the action runs. method_2899 is caught at RETURN so that its boolean
 * result can be checked.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.SaturationBridge;

import net.minecraft.class_12125;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class SaturationInteractionMixin {
    @Shadow @Final private class_310 field_3712;

    @Inject(method = "method_75407", at = @At("HEAD"))
    private void brisarix$predictLunge(class_12125 component, CallbackInfo ci) {
        SaturationBridge.onPiercingAttack(field_3712.field_1724);
    }

    @Inject(method = "method_2918", at = @At("HEAD"))
    private void brisarix$predictAttack(class_1657 player, class_1297 target, CallbackInfo ci) {
        // The method_7325 test is made on the player argument, but field_1724 is what gets passed
        // on.
        if (player.method_7325()) return;
        SaturationBridge.onAttack(field_3712.field_1724, target);
    }

    @Inject(method = "method_2899", at = @At("RETURN"))
    private void brisarix$predictBlockBreak(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the boolean result without boxing; only a true result counts as a
        // broken block.
        if (cir.getReturnValueZ()) SaturationBridge.onBlockBroken(field_3712.field_1724);
    }
}
