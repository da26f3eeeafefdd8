/*
 * Sees each outgoing packet at the head of the connection's send method, before it is sent. For an
 * entity interaction packet it first checks the client condition and that a world is loaded. It
 * then uses the packet's visitor to find out whether the interaction is an attack. If it is, it
 * looks up the target by entity id in the client world and passes it to
 * ReachDisplayBridge.captureMyAttack.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.ReachDisplayBridge;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2824;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class AttackPacketMixin
{
    @Inject(method = "method_10743(Lnet/minecraft/class_2596;)V", at = @At("HEAD"))
    private void brisarix$captureAttack(class_2596<?> packet, CallbackInfo ci)
    {
        if(!(packet instanceof class_2824 interact)) return;
        class_310 client = class_310.method_1551();
        // A world is needed for the id lookup below, so the method returns before touching the
        // packet when none is loaded.
        if(!client.method_18854() || client.field_1687 == null) return;

        // Only the attack branch of the interaction marks the packet as an attack.
        boolean[] attack = {false};
        // Only the no-argument callback sets the flag. A one-element array is used because the
        // anonymous class cannot assign a captured local.
        interact.method_34209(new class_2824.class_5908()
        {
            public void method_34219(class_1268 hand) {}
            public void method_34220(class_1268 hand, class_243 loc) {}
            public void method_34218() { attack[0] = true; }
        });
        if(!attack[0]) return;

        // The packet does not expose the entity id directly, so it is read through
        // PlayerInteractEntityPacketAccessor.
        class_1297 target = client.field_1687.method_8469(
                ((PlayerInteractEntityPacketAccessor) interact).brisarix$getEntityId());
        ReachDisplayBridge.captureMyAttack(target);
    }
}
