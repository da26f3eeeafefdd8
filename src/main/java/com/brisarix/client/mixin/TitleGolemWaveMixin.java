package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.TitleCrowd;

import net.minecraft.class_10037;
import net.minecraft.class_574;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Animates the title screen crowd. Golems marked with a positive TitleCrowd.WAVE
 * raise their arm and wave it side to side; the rest keep the vanilla animation.
 */
@Mixin(class_574.class)
public abstract class TitleGolemWaveMixin {
    @Inject(method = "method_17097(Lnet/minecraft/class_10037;)V", at = @At("TAIL"))
    private void brisarix$waveTitleGolem(final class_10037 state, final CallbackInfo ci) {
        final Float wave = state.getData(TitleCrowd.WAVE);
        // A missing, zero or negative wave keeps the vanilla arm angles.
        if (wave == null || wave <= 0.0F) {
            return;
        }
        // raise the arm in proportion to the wave weight; the side to side swing
        // grows with its square so it builds up as the arm rises
        final class_630 arm = ((class_574) (Object) this).method_2809();
        // E.g. wave 1 gives -2.7 and a swing amplitude of 0.4; wave 0.5 gives -1.35 and only 0.1.
        arm.field_3654 = -2.7F * wave;
        // One swing cycle spans 2π / 0.55, about 11.4 units of field_53328.
        arm.field_3674 = 0.4F * wave * wave * (float) Math.sin(state.field_53328 * 0.55F);
    }
}
