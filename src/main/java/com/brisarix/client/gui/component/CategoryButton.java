package com.brisarix.client.gui.component;

import com.brisarix.client.gui.Theme;

import java.util.function.BooleanSupplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * Plate button whose selected state is read from the supplier on every render. A click runs action
 * only.
 */
public class CategoryButton extends class_339 {
    /** Largest side of the icon square drawn at the plate's left edge. */
    private static final int ICON_SIZE = 20;

    private final class_327 textRenderer;
    private final BooleanSupplier selected;
    private final Runnable action;
    private final class_2960 iconSprite;

    /** Label trimmed to the width it was last fitted to; refreshed only when that width changes. */
    private String trimmedLabel;
    /**
     * -1 never equals a budget (always at least 1), so the first render always trims.
     */
    private int trimmedForWidth = -1;

    public CategoryButton(class_327 textRenderer, int x, int y, int width, int height, class_2561 label, BooleanSupplier selected, Runnable action) {
        this(textRenderer, x, y, width, height, label, null, selected, action);
    }

    public CategoryButton(class_327 textRenderer, int x, int y, int width, int height, class_2561 label, class_2960 iconSprite, BooleanSupplier selected, Runnable action) {
        super(x, y, width, height, label);
        this.textRenderer = textRenderer;
        this.selected = selected;
        this.action = action;
        this.iconSprite = iconSprite;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        action.run();
    }

    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        boolean active = selected.getAsBoolean();
        boolean hovered = method_49606();

        // Three-tone plate: selected, hovered, idle.
        int fill = active ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 56)
                : hovered ? Theme.PANEL_RAISED : Theme.withAlpha(Theme.PANEL_RAISED, 144);
        context.method_25294(x, y, x + w, y + h, fill);
        // Translucent white wash (alpha 0x1A) over the raised fill. It applies only while hovered
        // and unselected.
        if (hovered && !active) context.method_25294(x, y, x + w, y + h, 0x1AFFFFFF);

        context.method_73198(x, y, w, h,
                active ? Theme.ACCENT_BRIGHT : hovered ? Theme.withAlpha(Theme.ACCENT_BRIGHT, 144) : Theme.BORDER);
        // A 3 px accent bar on the left edge marks the selected plate.
        if (active) context.method_25294(x, y, x + 3, y + h, Theme.ACCENT_BRIGHT);

        class_2561 label = method_25369();
        int color = active || hovered ? Theme.TEXT_PRIMARY : Theme.withAlpha(Theme.TEXT_PRIMARY, 200);

        // Vertically-centered icon at the plate's left edge; text starts after it.
        // If no icon is drawn, text claims the whole plate.
        int textLeft = x + 10;
        // Keeps at least 3 px above and below the icon. For example, h = 20 gives a 14 px icon,
        // and from h = 26 up the icon is 20 px.
        int iconSize = Math.min(ICON_SIZE, h - 6);
        int iconLeft = x + 8;
        // Text moves right only when GuiIcons.draw returns true. A null iconSprite is passed to
        // the same call.
        if (GuiIcons.draw(context, iconSprite, iconLeft, y + (h - iconSize) / 2, iconSize, iconSize)) {
            textLeft = iconLeft + iconSize + 8;
        }

        // Re-trim the label only when the available width changes, not every frame.
        int budget = Math.max(1, x + w - 6 - textLeft);
        if (budget != trimmedForWidth) {
            trimmedLabel = textRenderer.method_27523(label.getString(), budget);
            trimmedForWidth = budget;
        }
        context.method_51433(textRenderer, trimmedLabel, textLeft, y + (h - textRenderer.field_1790) / 2 + 1, color, true);
    }

    @Override
    protected void method_47399(class_6382 narration) {
        method_37021(narration);
    }
}
