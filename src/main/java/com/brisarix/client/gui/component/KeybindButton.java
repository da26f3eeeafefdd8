/*
 * Draws a key-binding button whose key label and listening look are read through suppliers on
 * every frame, so the caller owns both the bound key and the listening flag. A click only runs the
 * caller's bind request; the button keeps no state of its own beyond its layout. While listening,
 * it shows an ellipsis in the bright accent colour with a matching border.
 */
package com.brisarix.client.gui.component;

import com.brisarix.client.core.keybind.GlfwKeyNames;
import com.brisarix.client.gui.Theme;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A bind row: shows the current key and enters listening mode on click.
 * While listening it shows an ellipsis and brightens its border.
 */
public class KeybindButton extends class_339 {
    private final class_327 textRenderer;
    private final IntSupplier keyGetter;
    private final Runnable onRequestBind;
    private final BooleanSupplier isListening;

    public KeybindButton(class_327 textRenderer, int x, int y, int width, int height,
                         IntSupplier keyGetter, Runnable onRequestBind, BooleanSupplier isListening) {
        // The message is left empty because the label is drawn directly in the render method each
        // frame.
        super(x, y, width, height, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.keyGetter = keyGetter;
        this.onRequestBind = onRequestBind;
        this.isListening = isListening;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // The listening flag is flipped by the caller, not here; the next frame picks it up
        // through isListening.
        onRequestBind.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // Read once so the border, label and colour all agree within one frame.
        boolean listening = isListening.getAsBoolean();

        context.method_25294(x, y, x + w, y + h,
                method_49606() ? Theme.PANEL_RAISED : Theme.PANEL);
        int borderColor = listening ? Theme.ACCENT_BRIGHT : Theme.BORDER;
        // Four one-pixel strips form the outline: top, bottom, left, then right.
        context.method_25294(x, y, x + w, y + 1, borderColor);
        context.method_25294(x, y + h - 1, x + w, y + h, borderColor);
        context.method_25294(x, y, x + 1, y + h, borderColor);
        context.method_25294(x + w - 1, y, x + w, y + h, borderColor);

        String label = listening ? "..." : GlfwKeyNames.name(keyGetter.getAsInt());
        int color = listening ? Theme.ACCENT_BRIGHT : Theme.TEXT_PRIMARY;
        // The label is centred horizontally on x + w / 2; the vertical offset uses integer
        // division, so h = 20 with a 9px font gives (20 - 9) / 2 = 5.
        context.method_27534(textRenderer, class_2561.method_43470(label), x + w / 2, y + (h - textRenderer.field_2000) / 2, color);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
