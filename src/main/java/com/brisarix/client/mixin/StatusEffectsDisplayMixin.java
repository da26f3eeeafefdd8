/*
 * Wraps the call to class_485.method_18642 inside method_2477 and then runs
 * EffectInfoBridge.renderInventoryCard. It passes the same context and position, plus the width
 * that the call returned. The returned width goes back unchanged, so method_2477 continues as if
 * there were no wrapper.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.brisarix.client.modules.hud.EffectInfoBridge;

import net.minecraft.class_1293;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_485;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_485.class)
public abstract class StatusEffectsDisplayMixin {
    @WrapOperation(
        method = "method_2477",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_485;method_18642(Lnet/minecraft/class_332;Lnet/minecraft/class_327;Lnet/minecraft/class_2561;Lnet/minecraft/class_2561;IIZI)I"
        )
    )
    private int brisarix$decorateExpandedEffect(
        class_485 display,
        class_332 context,
        class_327 textRenderer,
        class_2561 description,
        class_2561 duration,
        int x,
        int y,
        boolean ambient,
        int availableWidth,
        Operation<Integer> original,
        @Local class_1293 effect
    ) {
        // The original must run first: its result is the width the bridge needs, and skipping it
        // would stop method_18642 from running.
        int actualCardWidth = original.call(display, context, textRenderer, description, duration, x, y, ambient, availableWidth);
        // The width comes from the call rather than from availableWidth; 32 is a fixed last
        // argument for every card.
        EffectInfoBridge.renderInventoryCard(context, effect, x, y, actualCardWidth, 32);
        return actualCardWidth;
    }
}
