/*
 * Cancels class_329.method_1757 at its start whenever ScoreboardToggleBridge.shouldCancelVanilla()
 * is true, so none of that method runs for the objective; otherwise the method runs untouched.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.ScoreboardToggleBridge;

import net.minecraft.class_266;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the vanilla sidebar; Scoreboard Toggle's own HUD element draws it instead, or hides it.
 */
@Mixin(class_329.class)
public abstract class ScoreboardToggleMixin {
    @Inject(method = "method_1757", at = @At("HEAD"), cancellable = true)
    private void brisarix$cancelVanillaSidebar(class_332 context, class_266 objective, CallbackInfo ci) {
        // Checked on every call, so once the bridge stops asking, vanilla drawing comes back on
        // the next call.
        if (ScoreboardToggleBridge.shouldCancelVanilla()) {
            ci.cancel();
        }
    }
}
