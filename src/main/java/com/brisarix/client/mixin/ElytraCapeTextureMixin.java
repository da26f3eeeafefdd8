/*
 * Overrides the texture that class_979's static method_64084 picks for a render state. If
 * CapeRenderStateBridge.elytraTexture returns a texture for the state, that texture is returned at
 * once and the vanilla lookup is skipped. A null result lets vanilla choose.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;

import net.minecraft.class_10034;
import net.minecraft.class_2960;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Points the elytra wings at the cape texture whenever the cape render bridge supplies one.
 */
@Mixin(class_979.class)
public abstract class ElytraCapeTextureMixin {
    @Inject(
        method = "method_64084",
        at = @At(value = "HEAD"),
        cancellable = true
    )
    private static void brisarix$useCapeTexture(class_10034 state, CallbackInfoReturnable<class_2960> callback) {
        class_2960 texture = CapeRenderStateBridge.elytraTexture(state);
        if (texture != null) callback.setReturnValue(texture);
    }
}
