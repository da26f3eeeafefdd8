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
     * HEAD observes each entity status packet on the main thread before vanilla handles it, and changes nothing.
     */
    @Inject(method = "method_11148", at = @At("HEAD"))
    private void brisarix$observeTotemPop(class_2663 packet, CallbackInfo ci) {
        // Vanilla hands the packet on to the main thread and handles it again there, so only that pass counts.
        if (!class_310.method_1551().method_18854()) return;
        // Without a world the entity cannot be looked up, so nothing is recorded.
        if (packet.method_11470() != 35 || class_310.method_1551().field_1687 == null) return;

        TotemPopBridge.record(packet.method_11469(class_310.method_1551().field_1687));
    }
}
