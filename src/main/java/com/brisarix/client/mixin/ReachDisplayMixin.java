/*
 * Reports a hit to ReachDisplayBridge.confirmMyHit after class_634.method_49034 has handled a
 * class_8143 packet. Three conditions must all hold. The packet's damage source has
 * client.field_1724 as both method_5529 and method_5526, its type matches one of three class_8111
 * keys, and the entity found by comp_1267 is a class_1657.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.ReachDisplayBridge;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8111;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ReachDisplayMixin {
    @Inject(method = "method_49034", at = @At("TAIL"))
    private void brisarix$observeConfirmedHit(class_8143 packet, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Without a world or a field_1724 there is nothing to resolve the source or target
        // against, so the packet is ignored.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        class_1282 source = packet.method_49071(client.field_1687);
        class_1297 attacker = source.method_5529();
        class_1297 target = client.field_1687.method_8469(packet.comp_1267());
        // A null target fails the instanceof test, so it never reaches confirmMyHit.
        if (attacker == client.field_1724 && source.method_5526() == client.field_1724
            && (source.method_49708(class_8111.field_42320) || source.method_49708(class_8111.field_52431)
                || source.method_49708(class_8111.field_63287))
            && target instanceof class_1657) {
            ReachDisplayBridge.confirmMyHit(target);
        }
    }
}
