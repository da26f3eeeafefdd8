/*
 * Replaces the background drawing of class_437 with a two-band vertical gradient from the current
 * TitleTheme, then cancels the vanilla drawing.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.gui.title.BrisarixTitleScreen;
import com.brisarix.client.gui.title.TitleTheme;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When BrisarixTitleScreen.enabled() is false this returns at once and the original method_57728
 * runs unchanged.
 */
@Mixin(class_437.class)
public abstract class MenuGradientBackgroundMixin {
    @Inject(method = "method_57728(Lnet/minecraft/class_332;F)V", at = @At("HEAD"), cancellable = true)
    private void brisarix$titleGradient(class_332 context, float deltaTicks, CallbackInfo ci) {
        if (!BrisarixTitleScreen.enabled()) return;

        class_437 screen = (class_437) (Object) this;
        TitleTheme theme = TitleTheme.current();
        // The split sits at three fifths of the height, multiplied before dividing so integer math
        // keeps it: 480 tall gives 288. Top-to-mid runs above it and mid-to-bottom below, so both
        // bands share gradientMid at the seam.
        int center = screen.field_22790 * 3 / 5;
        context.method_25296(0, 0, screen.field_22789, center, theme.gradientTop, theme.gradientMid);
        context.method_25296(0, center, screen.field_22789, screen.field_22790, theme.gradientMid, theme.gradientBottom);
        ci.cancel();
    }
}
