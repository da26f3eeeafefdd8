/*
 * Once the player renderer has filled its render state in method_62604, hands the entity, state
 * and tick delta to CapeRenderStateBridge.extract.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.cosmetics.cape.render.CapeRenderStateBridge;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class PlayerCapeRenderStateMixin {
    /**
     * TAIL ordering means the bridge sees the state after vanilla has finished writing it.
     */
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void brisarix$extractCape(class_11890 clientAvatarEntity, class_10055 state, float tickDelta, CallbackInfo ci) {
        CapeRenderStateBridge.extract(clientAvatarEntity, state, tickDelta);
    }
}
