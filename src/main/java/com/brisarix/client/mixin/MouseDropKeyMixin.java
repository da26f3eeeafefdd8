/*
 * After class_465 finishes a click in method_30107, passes the screen and the click to
 * MouseTweaksBridge.handleInventoryClick.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.utility.MouseTweaksBridge;

import net.minecraft.class_11909;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class MouseDropKeyMixin {
    /**
     * TAIL means the bridge runs after the vanilla handling and cannot cancel it.
     */
    @Inject(method = "method_30107(Lnet/minecraft/class_11909;)V", at = @At("TAIL"))
    private void brisarix$mouseDropKey(class_11909 click, CallbackInfo ci) {
        MouseTweaksBridge.handleInventoryClick((class_437)(Object)this, click);
    }
}
