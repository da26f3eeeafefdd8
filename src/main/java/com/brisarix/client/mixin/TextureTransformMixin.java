/*
 * A HEAD injection on the static method_76031 builds the texture matrix itself and cancels the
 * vanilla computation whenever EnchantGlintBridge reports an active module. Otherwise it returns
 * early and vanilla runs. Elapsed time feeds two offsets that wrap on their own periods; these
 * translate the texture, which is then rotated and uniformly scaled.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.visual.EnchantGlintBridge;
import com.brisarix.client.modules.visual.EnchantGlintModule;

import net.minecraft.class_12250;
import net.minecraft.class_156;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the enchant glint texture scrolling matrix with one that uses the
 * Enchant Glint module's speed and direction.
 */
@Mixin(class_12250.class)
public abstract class TextureTransformMixin {
    @Inject(method = "method_76031", at = @At("HEAD"), cancellable = true)
    private static void brisarix$customGlint(final float scale, final CallbackInfoReturnable<Matrix4f> cir) {
        // Null means no module is active, so the vanilla matrix is kept.
        final EnchantGlintModule module = EnchantGlintBridge.active();
        if (module == null) {
            return;
        }

        // scroll time, stretched by the speed slider
        final long time = (long)(class_156.method_658() * module.speed() * 8.0D);
        // u wraps every 110000 time units and v every 30000, each mapped into [0, 1). For example,
        // a time of 55000 gives u = 0.5 and v = 25000 / 30000 ≈ 0.833.
        final float u = (time % 110000L) / 110000.0F;
        final float v = (time % 30000L) / 30000.0F;
        // The matrix is T * R * S, so a coordinate is scaled first, then rotated by the direction
        // in degrees, then translated by (-u, v).
        cir.setReturnValue(new Matrix4f().translation(-u, v, 0.0F)
                .rotateZ((float)Math.toRadians(module.direction()))
                .scale(scale));
    }
}
