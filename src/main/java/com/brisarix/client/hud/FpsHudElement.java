/*
 * Shows the client's current frame count as "N FPS", optionally on a padded dark box. Width and
 * height are measured from the same text on every call, so the box follows changes in digit count.
 */
package com.brisarix.client.hud;

import com.brisarix.client.modules.hud.FpsModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class FpsHudElement extends HudElement {

    private static final int PADDING = 3;
    private static final int COLOR_BACKGROUND = 0xA00C0505;

    private final FpsModule module;

    public FpsHudElement(FpsModule module) {
        super("fps", 0.02, 0.02);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        return module.isEnabled();
    }

    private String text(class_310 client) {
        return client.method_47599() + " FPS";
    }

    @Override
    public int getWidth(class_310 client) {
        int textWidth = client.field_1772.method_1727(text(client));
        // Adds PADDING on each side, so a text 40 pixels wide gives a 46-pixel box.
        return module.isBackgroundShown() ? textWidth + PADDING * 2 : textWidth;
    }

    @Override
    public int getHeight(class_310 client) {
        int textHeight = client.field_1772.field_2000;
        return module.isBackgroundShown() ? textHeight + PADDING * 2 : textHeight;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        String text = text(client);
        if (module.isBackgroundShown()) {
            // The box is sized through getWidth and getHeight, so text inset by PADDING sits
            // inside it.
            context.method_25294(x, y, x + getWidth(client), y + getHeight(client), COLOR_BACKGROUND);
            context.method_27535(client.field_1772, class_2561.method_43470(text), x + PADDING, y + PADDING, module.getTextColor().getValue());
        } else {
            context.method_27535(client.field_1772, class_2561.method_43470(text), x, y, module.getTextColor().getValue());
        }
    }
}
