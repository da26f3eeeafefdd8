/*
 * Replaces the tab list's ping drawing in method_1923 with the text from PingTabListBridge.format,
 * coloured by PingStyle from the entry's method_2959 value. This happens only when
 * PingTabListBridge.shouldShowNumber is true.
 */
package com.brisarix.client.mixin;

import com.brisarix.client.modules.hud.PingStyle;
import com.brisarix.client.modules.hud.PingTabListBridge;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_355.class)
public abstract class PingTabListMixin {
    /**
     * Width in pixels that the ping text is shrunk to fit.
     */
    private static final int TAB_PING_SLOT_WIDTH = 12;

    @Inject(method = "method_1923", at = @At("HEAD"), cancellable = true)
    private void brisarix$renderNumberPing(class_332 context, int width, int x, int y, class_640 entry, CallbackInfo ci) {
        if (!PingTabListBridge.shouldShowNumber()) return;

        String text = PingTabListBridge.format(entry);
        class_310 client = class_310.method_1551();
        int textWidth = client.field_1772.method_1727(text);
        int color = PingStyle.color(entry.method_2959());
        // Fits the wider of the text and "999" into 12 and never enlarges. If either measures 18,
        // the factor is 12/18 ≈ 0.67, while anything up to 12 gives 1, so short values keep the
        // size "999" would have.
        float textScale = Math.min(1.0F, (float)TAB_PING_SLOT_WIDTH / Math.max(textWidth, client.field_1772.method_1727("999")));
        context.method_51448().pushMatrix();
        context.method_51448().translate(x + width - 1, y);
        context.method_51448().scale(textScale, textScale);
        // After translating to x + width - 1, drawing at -textWidth right-aligns the text on that
        // edge, and the scale shrinks it toward the edge.
        context.method_27535(client.field_1772, class_2561.method_43470(text), -textWidth, 0, color);
        context.method_51448().popMatrix();
        ci.cancel();
    }
}
