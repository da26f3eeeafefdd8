package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.TotemPopBridge;

import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detects totem pops by watching entity status packets with status 35 and
 * records the popping entity in TotemPopBridge.
 */
@Mixin(class_634.class)
public abstract class TotemPopCounterMixin {
    /**
     * HEAD observes every entity status packet before vanilla handles it, and changes nothing.
     */
    @Inject(method = "method_11148", at = @At("HEAD"))
    private void brisarix$observeTotemPop(class_2663 packet, CallbackInfo ci) {
        // Without a world the entity cannot be looked up, so nothing is recorded.
        if (packet.method_11470() != 35 || class_310.method_1551().field_1687 == null) return;

        TotemPopBridge.record(packet.method_11469(class_310.method_1551().field_1687));
    }
}
