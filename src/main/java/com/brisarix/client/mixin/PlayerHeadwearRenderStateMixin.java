/*
 * Runs HatRenderBridge.extract with the entity and its class_10055 state at the end of
 * class_1007.method_62604. This is the same hook point that PlayerEntityRendererMixin uses, so the
 * bridge sees the state after the method's own writes.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.cosmetics.headwear.HatRenderBridge;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class PlayerHeadwearRenderStateMixin {
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void brisarix$extractHat(
        class_11890 entity,
        class_10055 state,
        float tickProgress,
        CallbackInfo ci
    ) {
        HatRenderBridge.extract(entity, state);
    }
}
