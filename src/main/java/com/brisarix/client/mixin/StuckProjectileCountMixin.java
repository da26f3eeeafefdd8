/*
 * One injection, shared by two target classes, replaces the integer that method_22134 has already
 * computed with zero whenever CombatHitboxesBridge.hideStuckArrows() is true at that call.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.combat.CombatHitboxesBridge;

import net.minecraft.class_10055;
import net.minecraft.class_4506;
import net.minecraft.class_973;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports zero stuck projectiles while CombatHitboxesBridge asks to hide them,
 * so none are rendered on the entity.
 */
@Mixin({class_973.class, class_4506.class})
public abstract class StuckProjectileCountMixin {
    // The injection runs at RETURN so the vanilla value exists first. It needs cancellable = true
    // because setReturnValue cancels the callback.
    @Inject(method = "method_22134", at = @At("RETURN"), cancellable = true)
    private void brisarix$hideStuckProjectiles(final class_10055 state, final CallbackInfoReturnable<Integer> cir) {
        // This is checked on every call, so when the bridge reports false the vanilla count passes
        // through unchanged.
        if (CombatHitboxesBridge.hideStuckArrows()) {
            cir.setReturnValue(0);
        }
    }
}
