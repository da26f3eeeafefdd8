/*
 * Pushes a y value in class_329.method_1765 down by an amount from ArmorDurabilityBridge. The
 * amount is read when the List iterator is created and kept in a LocalIntRef shared under
 * brisarix$offset. Each store to the fourth int local then has the amount added, so a stored 25
 * with an offset of 10 becomes 35.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.brisarix.client.hud.ArmorDurabilityBridge;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class StatusEffectHudMixin {
    @Inject(method = "method_1765", at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;"))
    private void brisarix$calculateOffset(class_332 context, class_9779 tickCounter, CallbackInfo ci, @Share("brisarix$offset") LocalIntRef offsetRef) {
        offsetRef.set(ArmorDurabilityBridge.pushStatusEffectAmount());
    }

    @ModifyVariable(method = "method_1765", at = @At("STORE"), ordinal = 3)
    private int brisarix$pushDown(int y, @Share("brisarix$offset") LocalIntRef offsetRef) {
        return y + offsetRef.get();
    }
}
