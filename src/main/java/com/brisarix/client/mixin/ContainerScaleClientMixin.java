/*
 * Wraps the screen init call in the client's screen-setting method and the resize call in its
 * resolution-change method. Both are routed to InventoryGuiTweakBridge.callSized together with the
 * client's window and the original operation. The width and height of the wrapped call are not
 * passed on.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brisarix.client.modules.utility.InventoryGuiTweakBridge;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Lets screens be initialised and resized with the size computed by the container GUI scale.

@Mixin(class_310.class)
public abstract class ContainerScaleClientMixin
{
    /**
     * Shadowed so both wraps can hand the client's window to the bridge.
     */
    @Shadow
    @Final
    private class_1041 field_1704;

    @WrapOperation(
            method = "method_1507",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25423(II)V")
    )
    private void brisarix$initAtContainerScale(class_437 screen, int width, int height, Operation<Void> original)
    {
        // Only the screen, the window and the original operation reach the bridge; the incoming
        // width and height are ignored.
        InventoryGuiTweakBridge.callSized(screen, field_1704, original);
    }

    @WrapOperation(
            method = "method_15993",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25410(II)V")
    )
    private void brisarix$resizeAtContainerScale(class_437 screen, int width, int height, Operation<Void> original)
    {
        // Uses the same routing as init, so a resize goes through the same sizing path as the
        // first init.
        InventoryGuiTweakBridge.callSized(screen, field_1704, original);
    }
}
