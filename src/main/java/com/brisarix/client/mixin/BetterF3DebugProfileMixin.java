/*
 * Cancels the entry visibility query at its head and answers false for the debug crosshair entry
 * id while BetterF3State.hidesDebugCrosshair() is true. Every other id, and the crosshair while
 * the flag is off, goes through the original method.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.f3.BetterF3State;

import net.minecraft.class_11631;
import net.minecraft.class_11633;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Turns off the debug crosshair entry while BetterF3 asks for it.

@Mixin(class_11633.class)
public abstract class BetterF3DebugProfileMixin
{
    @Inject(method = "method_72772", at = @At("HEAD"), cancellable = true)
    private void brisarix$hideDebugCrosshair(class_2960 entryId, CallbackInfoReturnable<Boolean> cir)
    {
        // equals is called on the constant, so a null entryId compares false instead of throwing.
        if(class_11631.field_61583.equals(entryId) && BetterF3State.hidesDebugCrosshair())
        {
            cir.setReturnValue(false);
        }
    }
}
