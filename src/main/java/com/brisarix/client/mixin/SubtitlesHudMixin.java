/*
 * Two injections in method_1957 share one int through @Share, so both see the same slot within a
 * single call. The first reads ArmorDurabilityBridge.pushSubtitleAmount() at a string width
 * measurement. The second subtracts that amount on the y axis right after the pose matrix
 * translate, which lifts the subtitle box.
 */
package com.brisarix.client.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.brisarix.client.hud.ArmorDurabilityBridge;

import net.minecraft.class_332;
import net.minecraft.class_359;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts the rendered subtitle block up to fit above any active armor durability text.
 */
@Mixin(class_359.class)
public abstract class SubtitlesHudMixin {
    /**
     * ordinal = 3 picks the fourth method_1727 call in method_1957, so a change in the order of
     * those calls moves the point where the amount is sampled.
     */
    @Inject(
            method = "method_1957",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_1727(Ljava/lang/String;)I", ordinal = 3))
    private void brisarix$calculateOffset(
            final class_332 guiGraphics,
            final CallbackInfo ci,
            @Share("brisarix$offset") final LocalIntRef offsetRef) {
        // The value is stored in the shared slot so that applyOffset, later in the same
        // method_1957 call, reads it.
        offsetRef.set(ArmorDurabilityBridge.pushSubtitleAmount());
    }

    @Inject(
            method = "method_1957",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/joml/Matrix3x2fStack;translate(FF)Lorg/joml/Matrix3x2f;",
                    shift = At.Shift.AFTER,
                    remap = false))
    private void brisarix$applyOffset(
            final class_332 guiGraphics,
            final CallbackInfo ci,
            @Share("brisarix$offset") final LocalIntRef offsetRef) {
        // A negative y moves content up. For example, an amount of 12 adds a translate of (0, -12)
        // after the vanilla translate.
        guiGraphics.method_51448().translate(0.0F, -offsetRef.get());
    }
}
