/*
 * A HEAD injection on method_55801 looks up the Title Tweaks module on every call and passes it
 * the shadowed title fields. It then does one of three things: it lets vanilla draw, it cancels
 * without drawing, or it draws the title through the module's hud element with a recomputed alpha
 * and then cancels. The shadowed fields are only read here, never written.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.modules.hud.TitleTweaksModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class TitleTweaksInGameHudMixin {
    /**
     * Counts down as the remaining time; a value of 0 or less means there is nothing to draw.
     */
    @Shadow
    private int field_2023;
    @Shadow
    private class_2561 field_2016;
    @Shadow
    private class_2561 field_2039;
    @Shadow
    private int field_2037;
    @Shadow
    private int field_2017;
    @Shadow
    private int field_2036;

    /**
     * While Title Tweaks is enabled, the vanilla title is cancelled and drawn by the
     * Title Tweaks hud element at the element's position instead, or hidden entirely.
     */
    @Inject(method = "method_55801", at = @At("HEAD"), cancellable = true)
    private void brisarix$renderTitleTweaks(final class_332 context, final class_9779 tickCounter, final CallbackInfo ci) {
        // The name lookup plus the type check gives null when the module is missing or of another
        // type. A disabled module still passes, so updateLiveState keeps running.
        final TitleTweaksModule module = Brisarix.modules().getModule("Title Tweaks")
                .filter(TitleTweaksModule.class::isInstance)
                .map(TitleTweaksModule.class::cast).orElse(null);
        if (module == null) {
            return;
        }

        // keep the live snapshot the element previews render
        module.updateLiveState(this.field_2016, this.field_2039, this.field_2023, this.field_2037, this.field_2017, this.field_2036);

        // Vanilla is left to run when the module is off, there is no title text, or the timer has
        // run out.
        if (!module.isEnabled() || this.field_2016 == null || this.field_2023 <= 0) {
            return;
        }
        // titles disabled: cancel the vanilla title and draw nothing
        if (module.isDisableTitles()) {
            ci.cancel();
            return;
        }

        // vanilla fade envelope, so our render matches
        final float remaining = (float)this.field_2023 - tickCounter.method_60637(false);
        int alpha = 255;
        // Fade in, e.g. fade-in 10, stay 70, fade-out 20, timer 95, partial 0.5: remaining is
        // 94.5, progress is 100 - 94.5 = 5.5, so alpha = 5.5 * 255 / 10 = 140.
        if (this.field_2023 > this.field_2036 + this.field_2017 && this.field_2037 > 0) {
            final float fadeInProgress = (float)(this.field_2037 + this.field_2017 + this.field_2036) - remaining;
            alpha = (int)(fadeInProgress * 255.0F / (float)this.field_2037);
        }
        // Fade out, checked second so it takes precedence: a timer of 10 with fade-out 20 and
        // partial 0 gives 10 * 255 / 20 = 127.
        if (this.field_2023 <= this.field_2036 && this.field_2036 > 0) {
            alpha = (int)(remaining * 255.0F / (float)this.field_2036);
        }
        alpha = class_3532.method_15340(alpha, 0, 255);

        // fully faded: render nothing, and still cancel the vanilla title
        if (alpha <= 0) {
            ci.cancel();
            return;
        }

        final class_310 client = class_310.method_1551();
        client.method_22683().method_4486();
        client.method_22683().method_4502();

        // The element's layout position is converted to pixels for the current client. renderLive
        // then draws at 0,0 relative to that origin.
        final int elementX = HudLayout.pixelX(module.getElement(), client);
        final int elementY = HudLayout.pixelY(module.getElement(), client);

        context.method_71048();

        // The push/pop pair keeps the translate and scale from affecting later hud drawing.
        // Because scale is applied after translate, the element scales about its own placed
        // origin.
        context.method_51448().pushMatrix();
        context.method_51448().translate((float)elementX, (float)elementY);
        context.method_51448().scale((float)module.getElement().getScale(), (float)module.getElement().getScale());
        module.getElement().renderLive(context, client, 0, 0, alpha);
        context.method_51448().popMatrix();
        // Cancelling after the custom draw stops vanilla from drawing the title a second time.
        ci.cancel();
    }
}
