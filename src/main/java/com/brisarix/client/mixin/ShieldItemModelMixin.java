/*
 * Passes the state, stack, class_811 context and holder to ShieldEquipment.apply after
 * class_10442.method_65598 has filled its class_10444 state for a class_1799 stack. Only holders
 * that are class_1309 get through; any other holder, null included, skips the call.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.store.ShieldEquipment;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10442.class)
public abstract class ShieldItemModelMixin {
    @Inject(method = "method_65598", at = @At("RETURN"))
    private void brisarix$shield(
        class_10444 state,
        class_1799 stack,
        class_811 context,
        class_1937 world,
        class_11566 holder,
        int seed,
        CallbackInfo ci
    ) {
        if (holder instanceof class_1309 entity) {
            ShieldEquipment.apply(state, stack, context, entity);
        }
    }
}
