/*
 * Hooks the mouse handler in two places. Scroll input is recorded for the keystrokes HUD and
 * offered to zoom before vanilla sees it. Drag events bound for a screen are first offered to
 * MouseTweaksBridge, which can take them over.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.hud.KeystrokesModule;
import com.brisarix.client.modules.render.ZoomModule;
import com.brisarix.client.modules.utility.MouseTweaksBridge;

import net.minecraft.class_11909;
import net.minecraft.class_312;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseMixin {

    /**
     * Sammelt Mausrad fuer Keystrokes und reicht es an den Zoom weiter, der es verbrauchen kann.
     */
    @Inject(method = "method_1598(JDD)V", at = @At("HEAD"), cancellable = true)
    private void brisarix$handleZoomScroll(long window, double horizontalAmount, double verticalAmount, CallbackInfo ci) {
        KeystrokesModule.recordMouseScroll(verticalAmount);
        // Recording comes first so the keystrokes HUD counts the scroll even when zoom consumes it
        // and cancels vanilla scrolling.
        if (ZoomModule.handleScroll(verticalAmount)) ci.cancel();
    }

    @WrapOperation(method = "method_55793()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25403(Lnet/minecraft/class_11909;DD)Z"))
    private boolean brisarix$onMouseDragged(class_437 screen, class_11909 click, double deltaX, double deltaY, Operation<Boolean> original) {
        // A true from the bridge reports the drag as handled and skips the screen's own
        // method_25403 entirely.
        if (MouseTweaksBridge.handleDrag(screen, click)) return true;
        return original.call(screen, click, deltaX, deltaY);
    }
}
