/*
 * Shows the fixed text "Toggle Sprint" in one constant color while the module is enabled and its
 * indicator option is on. Its width depends only on how wide the font measures that text, and its
 * height is a constant 9.
 */
package com.brisarix.client.hud;

import com.brisarix.client.modules.combat.ToggleSprintModule;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class ToggleSprintHudElement extends HudElement {
    private static final int TEXT_COLOR = -1560004;
    private static final String TEXT = "Toggle Sprint";
    private final ToggleSprintModule module;

    public ToggleSprintHudElement(ToggleSprintModule module) {
        super("toggle_sprint", 0.50, 0.33);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        return module.isEnabled() && module.isShowIndicator();
    }

    @Override
    public int getWidth(class_310 client) {
        // Math.max keeps the width at least 1 even if the measured text width were 0.
        return Math.max(1, client.field_1772.method_1727(TEXT));
    }

    @Override
    public int getHeight(class_310 client) {
        Objects.requireNonNull(client.field_1772);
        // The null check fails fast when field_1772 is missing; the returned height is the
        // constant 9 either way.
        return 9;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        context.method_27535(client.field_1772, class_2561.method_43470(TEXT), x, y, TEXT_COLOR);
    }
}
