/*
 * Intercepts the arguments of the method_71110 call inside class_758.method_3211 and, when the
 * module asks for removal, overwrites two of them before the call runs. After Args, the handler
 * receives the target method's own parameters, so it can consult the module with the same camera
 * and world the fog code uses.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.FogSettingsModule;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Removes the fog Fog Settings selects for where the camera is: the environmental fog start and end
 * written to the fog buffer are pushed out of sight. Render-distance, sky and cloud fog stay as
 * vanilla set them.
 */
@Mixin(class_758.class)
public abstract class FogSettingsMixin {
    @ModifyArgs(
        method = "method_3211",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V")
    )
    private void brisarix$removeFog(Args args, class_4184 camera, int renderDistance, class_9779 tickCounter,
                                    float skyDarkness, class_638 world) {
        // The adjustment is looked up on every call with the current camera and world, so no state
        // is kept between calls.
        if (FogSettingsModule.activeAdjustment(camera, world).remove()) {
            // Arguments 3 and 4 are the environmental fog start and end.
            args.set(3, Float.MAX_VALUE);
            args.set(4, Float.MAX_VALUE);
        }
    }
}
