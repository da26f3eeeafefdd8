/*
 * Lets PerformanceSettings.cullEntity veto drawing an entity. At the start of the renderer's
 * method_3933, a true answer forces a false result, skipping the vanilla test.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.render.PerformanceSettings;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class PerformanceEntityRendererMixin {

    /**
     * require = 0 lets loading continue if the target isn't found, and then no entity is culled.
     */
    @Inject(method = "method_3933", at = @At("HEAD"), cancellable = true, require = 0)
    private void brisarix$cullFar(class_1297 entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ, CallbackInfoReturnable<Boolean> cir) {
        if (PerformanceSettings.cullEntity(entity, cameraX, cameraY, cameraZ)) cir.setReturnValue(false);
    }
}
