package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.brisarix.client.hud.ArmorDurabilityBridge;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Pushes the boss bars down by the offset the armor durability HUD asks for.

@Mixin(class_337.class)
public abstract class BossBarHudMixin
{
    // Read once per render call and shared with the variable modifier below.
    @Inject(method = "method_1796", at = @At("HEAD"))
    private void brisarix$calculateOffset(class_332 context, CallbackInfo ci, @Share("brisarix$offset") LocalIntRef offsetRef)
    {
        // Read once per render call, so every boss bar in a frame moves by the same amount.
        offsetRef.set(ArmorDurabilityBridge.pushBossBarAmount());
    }

    /**
     * Targets the second int local of the render method at its first store. The ordinal must follow any
     * change in that method's locals.
     */
    @ModifyVariable(method = "method_1796", at = @At(value = "STORE", ordinal = 0), ordinal = 1)
    private int brisarix$pushDown(int y, @Share("brisarix$offset") LocalIntRef offsetRef)
    {
        return y + offsetRef.get();
    }
}
