/*
 * Injected at the tail of an attack-handling method that receives the player and the target. When
 * the ParticleTweaksModule setting is on, it asks ParticleTweakLogic whether the player's current
 * state already met the vanilla critical conditions, and may then call a player method with the
 * target. The attack itself is left unchanged.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.ParticleTweakLogic;
import com.brisarix.client.modules.visual.ParticleTweaksModule;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Shows the critical hit effect after an attack even when the hit was not a vanilla critical.

@Mixin(class_636.class)
public abstract class AlwaysCritMixin
{
    @Inject(method = "method_2918", at = @At("TAIL"))
    private void brisarix$alwaysCrit(class_1657 player, class_1297 entity, CallbackInfo ci)
    {
        // The setting is checked first so that the player state reads below are skipped when it is
        // off.
        if(!ParticleTweaksModule.alwaysShowCrits()) return;
        // Seven player state values are passed in the order the helper's parameters expect. They
        // are read after the original method has run, because the injection point is its tail.
        boolean vanillaCrit = ParticleTweakLogic.isVanillaCrit(
                player.field_6017, player.method_24828(),
                player.method_6101(), player.method_5799(),
                player.method_6059(class_1294.field_5919), player.method_5765(), player.method_5624());
        // The first argument is the constant true, so the result depends only on the vanilla-crit
        // result and on the helper's own rule.
        if(ParticleTweakLogic.showFakeCrit(true, vanillaCrit))
        {
            player.method_7277(entity);
        }
    }
}
