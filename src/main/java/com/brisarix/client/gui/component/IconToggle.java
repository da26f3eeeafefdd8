package com.brisarix.client.gui.component;

import com.brisarix.client.core.settings.BooleanSetting;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_9848;

/**
 * A boolean setting as one settings-grid cell: a small icon with the
 * setting name beside it. The icon and name use the secondary text colour
 * at rest and the primary text colour when on or hovered; the background
 * eases between the off and on fills. The cell never changes height.
 * The whole cell toggles on click or on the keyboard select key.
 */
public class IconToggle extends class_339 {
    /** Fixed cell height. */
    public static final int HEIGHT = 20;

    private static final int ICON = 16;
    private static final int PADDING = 3;

    private final class_327 textRenderer;
    private final class_2960 icon;
    private final String label;
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;
    private final EasedValue fill;
    private String tooltipText = "";
    // Cached fitted labels: the ellipsized text is a pure function of the
    // widget width, the icon presence, and the label, so it is trimmed
    // once per layout instead of once per frame per toggle.
    private int trimmedForWidth = -1;
    private String labelWithIcon;
    private String labelAlone;

    /**
     * The fill eases from the current state, so a toggle that is already on shows the full on fill
     * on its first frame instead of easing in from off.
     */
    public IconToggle(class_327 textRenderer, int x, int y, int width,
                      class_2960 icon, String label,
                      BooleanSupplier getter, Consumer<Boolean> setter) {
        super(x, y, width, HEIGHT, class_2561.method_43470(label));
        this.textRenderer = textRenderer;
        this.icon = icon;
        this.label = label;
        this.getter = getter;
        this.setter = setter;
        this.fill = new EasedValue(150L, getter.getAsBoolean());
    }

    /**
     * Convenience factory bound to a {@link BooleanSetting}; {@code onChange}
     * runs after each state change.
     * The setting's description becomes the hover tooltip automatically.
     */
    public static IconToggle forSetting(class_327 textRenderer, int x, int y, int width,
                                        class_2960 icon, String label, BooleanSetting setting,
                                        Runnable onChange) {
        IconToggle toggle = new IconToggle(textRenderer, x, y, width, icon, label,
                setting::getValue,
                value -> {
                    setting.setValue(value);
                    onChange.run();
                });
        toggle.setTooltipText(setting.getDescription());
        return toggle;
    }

    /** Natural width for a cell carrying {@code label}: padding, icon, gap, label, padding, plus 2px of slack. */
    public static int preferredWidth(class_327 textRenderer, String label) {
        // Worked example: a label 50px wide gives 3 + 16 + 4 + 50 + 3 + 2 = 78.
        return PADDING + ICON + 4 + textRenderer.method_1727(label) + PADDING + 2;
    }

    public void setTooltipText(String text) {
        // Null becomes empty, so the draw path never receives null.
        this.tooltipText = text == null ? "" : text;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // This flips the getter's current value rather than a cached flag, so changes made to the
        // setting elsewhere are respected. The double-click flag is ignored, so each click flips
        // once.
        setter.accept(!getter.getAsBoolean());
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The key is consumed only when both checks pass. Returning false leaves it to other
        // handlers.
        if (method_37303() && input.method_74229()) {
            setter.accept(!getter.getAsBoolean());
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();

        boolean on = getter.getAsBoolean();
        // Hover only counts while field_22763 is set, the same flag content() receives as active.
        boolean hovered = method_49606() && this.field_22763;
        float fillAmount = fill.update(on);

        // Background: the cell height is constant; only its colour eases
        // toward the on-state fill.
        context.method_25294(x, y, x + w, y + HEIGHT,
                class_9848.method_61319(fillAmount, KitPaint.fill(false, hovered), KitPaint.fill(true, hovered)));
        // The border switches to its engaged style at the halfway point of the ease, while the
        // fill blends continuously.
        context.method_73198(x, y, w, HEIGHT, KitPaint.border(fillAmount >= 0.5F, hovered));

        // Icon and name share one colour from the content ramp.
        int content = KitPaint.content(on, hovered, this.field_22763);

        boolean drewIcon = GuiIcons.draw(context, icon, x + PADDING, y + 2, ICON, ICON, content);

        // With an icon, the text starts after the icon and a 4px gap; without one, it starts 2px
        // past the padding. For x = 100 these are 123 and 105.
        int textX = drewIcon ? x + PADDING + ICON + 4 : x + PADDING + 2;
        context.method_51433(textRenderer, shownLabel(drewIcon), textX, y + 6, content, true);

        KitPaint.focusRing(context, this, x, y, w, HEIGHT);

        if (hovered) {
            GuiTooltips.draw(context, textRenderer, tooltipText, mouseX, mouseY);
        }
    }

    /** The label trimmed to fit this cell, recomputed only when the width changes. */
    private String shownLabel(boolean withIcon) {
        // Width is the only key because label and icon are final.
        if (trimmedForWidth != method_25368()) {
            trimmedForWidth = method_25368();
            // For width 100 the budgets are 100 - 6 - 16 - 4 = 74 with the icon and 100 - 6 - 4 =
            // 90 without it. Math.max keeps each budget at least 1 on very narrow cells.
            int available = Math.max(1, method_25368() - 2 * PADDING - ICON - 4);
            labelWithIcon = textRenderer.method_27523(label, available);
            labelAlone = textRenderer.method_27523(label, Math.max(1, method_25368() - 2 * PADDING - 4));
        }
        return withIcon ? labelWithIcon : labelAlone;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
