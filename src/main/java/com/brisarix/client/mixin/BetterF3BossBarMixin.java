/*
 * Cancels the boss bar render method at its head whenever BetterF3State.hidesBossBar() is true, so
 * none of that method runs in that call.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.f3.BetterF3State;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips drawing the boss bars while the debug screen asks for it.

@Mixin(class_337.class)
public abstract class BetterF3BossBarMixin
{
    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void brisarix$hideWhileF3Open(class_332 context, CallbackInfo ci)
    {
        // The flag is checked on every render call, so the bars reappear as soon as it clears.
        if(BetterF3State.hidesBossBar()) ci.cancel();
    }
}
