/*
 * Shows three item stacks with the glint component forced on, under a title, scaled to fit the
 * widget. The widget is marked inactive and gives no narration. The stacks are built and set once
 * in the constructor.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;
import com.brisarix.client.modules.visual.EnchantGlintModule;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_9334;

/** Three item stacks drawn with the glint forced on, as a preview. */
public final class GlintPreviewWidget extends class_339 {

    private final class_327 textRenderer;
    /**
     * Built once per widget and reused on every frame.
     */
    private final class_1799[] previews = {
            new class_1799(class_1802.field_8802),
            new class_1799(class_1802.field_8058),
            new class_1799(class_1802.field_8598)
    };

    public GlintPreviewWidget(class_327 textRenderer, int x, int y, int width, int height,
                              EnchantGlintModule module) {
        super(x, y, width, height, class_2561.method_43473());
        this.textRenderer = textRenderer;
        // Inactive from construction; it only displays.
        this.field_22763 = false;
        // Sets the glint component to true on each stack, so all three render with the glint.
        for (var preview : previews) preview.method_57379(class_9334.field_49641, true);
    }

    @Override
    protected void method_48579(class_332 c, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        c.method_25294(x, y, x + w, y + h, Theme.PANEL);
        c.method_25294(x, y, x + w, y + 1, Theme.BORDER);
        c.method_27535(textRenderer, class_2561.method_43470("Live Glint Preview"), x + 6, y + 5, Theme.TEXT_PRIMARY);
        // Fits three 16-pixel items spaced 20 apart into the area below the title, clamped to
        // 0.5..2. For example, h 62 and w 144 give min(32 / 16, 120 / 60) = 2.
        float scale = Math.max(0.5f, Math.min(2f, Math.min((h - 30) / 16f, (w - 24) / 60f)));
        c.method_51448().pushMatrix();
        // Centers the 56-unit row using the scaled width and starts 20 pixels below the top.
        c.method_51448().translate(x + (w - 56f * scale) / 2f, y + 20);
        c.method_51448().scale(scale, scale);
        for (int i = 0; i < previews.length; i++) c.method_51427(previews[i], i * 20, 0);
        // Popping restores the transform so later drawing is unaffected.
        c.method_51448().popMatrix();
    }

    @Override protected void method_47399(class_6382 builder) { }
}
