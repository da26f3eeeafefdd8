/*
 * Injected right after the second rotation call in the camera update. While PerspectiveBridge is
 * active, it calls the same rotation method again with the bridge's yaw and pitch, so those values
 * replace the ones the update set. Otherwise the camera keeps the vanilla rotation.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.utility.PerspectiveBridge;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Overrides the camera rotation with the perspective module's yaw and pitch while it is active.

@Mixin(class_4184.class)
public abstract class CameraRotationMixin
{
    /**
     * Shadowed so the injection can call the camera's own rotation setter.
     */
    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    /**
     * ordinal 1 picks the second matching call. If the update method's calls change, the override
     * may attach to a different call or to none.
     */
    @Inject(
            method = "method_19321",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19325(FF)V",
                    ordinal = 1, shift = At.Shift.AFTER)
    )
    private void brisarix$applyCameraRotation(class_1937 area, class_1297 focusedEntity, boolean thirdPerson,
                                              boolean inverseView, float tickDelta, CallbackInfo ci)
    {
        if(PerspectiveBridge.isActive())
        {
            method_19325(PerspectiveBridge.getCameraYaw(), PerspectiveBridge.getCameraPitch());
        }
    }
}
