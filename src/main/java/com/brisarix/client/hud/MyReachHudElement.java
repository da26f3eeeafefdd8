/*
 * Draws the player's own reach distance as one line of text, formatted to two decimals and
 * optionally prefixed by a trimmed label from the module. The element is visible only when the
 * module is enabled and its my-hit option is on. getWidth and render both build their string
 * through displayText, so the measured width and the drawn text always agree. When no distance is
 * recorded, nothing is drawn except inside the HUD editor, where the fixed value 3.01 is shown so
 * the element can still be placed.
 */
package com.brisarix.client.hud;

import com.brisarix.client.gui.HudEditorScreen;
import com.brisarix.client.modules.hud.ReachDisplayModule;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class MyReachHudElement extends HudElement {
    private final ReachDisplayModule module;

    public MyReachHudElement(ReachDisplayModule module) {
        super("reach_display_my", 0.02, 0.15);
        this.module = module;
    }

    @Override
    public com.brisarix.client.core.module.Module getModule() {
        return module;
    }

    @Override
    public boolean isVisible() {
        if (!module.isEnabled()) return false;
        return module.isShowMyHit();
    }

    @Override
    public int getWidth(class_310 client) {
        // A null distance is measured as the 3.01 placeholder text, so the element keeps a nonzero
        // width even when render draws nothing.
        return client.field_1772.method_1727(displayText(module.getMyDistance(), isEditorPreview()));
    }

    @Override
    public int getHeight(class_310 client) {
        Objects.requireNonNull(client.field_1772);
        return 9;
    }

    @Override
    public void render(class_332 context, class_310 client, int x, int y) {
        Double distance = module.getMyDistance();
        // Outside the editor a missing distance skips drawing entirely; the editor check uses the
        // same screen test as getWidth.
        if (distance == null) {
            if (isEditorPreview()) {
                context.method_27535(client.field_1772, class_2561.method_43470(displayText(null, true)), x, y, module.getMyTextColor());
            }
            return;
        }

        context.method_27535(client.field_1772, class_2561.method_43470(displayText(distance, false)), x, y, module.getMyTextColor());
    }

    private String displayText(Double distance, boolean editorPreview) {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale; e.g. 2.876
        // becomes "2.88" and null becomes "3.01".
        String value = String.format(Locale.ROOT, "%.2f", distance == null ? 3.01 : distance);
        if (!module.isShowLabels()) return value;
        // A null or blank label falls back to the bare number; a label "  Reach " is trimmed,
        // giving "Reach 2.88".
        String label = module.getMyLabel() == null ? "" : module.getMyLabel().trim();
        return label.isEmpty() ? value : label + " " + value;
    }

    private boolean isEditorPreview() {
        return class_310.method_1551().field_1755 instanceof HudEditorScreen;
    }
}
