package com.brisarix.client.gui.component;

import com.brisarix.client.core.settings.OptionSetting;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A row of tag chips for an {@link OptionSetting}, rendering as {@code [All][Block][None]},
 * that wrap under one another when they outgrow the column.
 *
 * <p>The chips redraw from the getter every frame and a click sets through the setter,
 * so a value changed elsewhere shows on the next render.
 */
public class ChipRow extends class_339 {
    /** Height of one chip in pixels. */
    public static final int CHIP_HEIGHT = 14;
    /** Pixels between chips, on both axes. */
    public static final int GAP = 3;

    /** Horizontal padding inside each chip, around its label. */
    private static final int PADDING = 6;
    /** Floor so a one- or two-letter label still reads as a chip. */
    private static final int MIN_CHIP_WIDTH = 24;
    /** Vertical stride of one wrapped line: the chip plus the gap. */
    private static final int ROW_PITCH = CHIP_HEIGHT + GAP;

    private final class_327 textRenderer;
    private final ChipOptions options;
    private final Supplier<String> selected;
    private final Consumer<String> onSelect;

    /** Placement computed once in the constructor. */
    private final int[] chipX;
    private final int[] chipY;
    private final int[] chipWidth;
    private final String[] shownLabels;
    private final int[] labelX;

    private String tooltipText = "";

    /**
     * @param width the column's usable width in pixels; the chips wrap inside it.
     */
    public ChipRow(class_327 textRenderer, int x, int y, int width,
                   ChipOptions options, Supplier<String> selected, Consumer<String> onSelect) {
        // Width is floored at 1. The height is replaced at the end of the constructor, once the
        // number of lines is known.
        super(x, y, Math.max(1, width), CHIP_HEIGHT, class_2561.method_43473());
        this.textRenderer = textRenderer;
        this.options = options;
        this.selected = selected;
        this.onSelect = onSelect;

        int count = options.size();
        int[] natural = new int[count];
        for (int i = 0; i < count; i++) {
            // The label plus 12 px of padding, but never under 24. A 10 px label gives 24, and a
            // 40 px label gives 52.
            natural[i] = Math.max(MIN_CHIP_WIDTH, textRenderer.method_1727(options.label(i)) + 2 * PADDING);
        }
        FlowLayout.Placement placement = place(natural, field_22758);

        this.chipX = placement.x();
        this.chipY = new int[count];
        this.chipWidth = placement.width();
        this.shownLabels = new String[count];
        this.labelX = new int[count];
        for (int i = 0; i < count; i++) {
            // Offset from the widget top. Line 2 sits at 2 × 17 = 34.
            this.chipY[i] = placement.line()[i] * ROW_PITCH;
            // Trim a label only when its chip ended up narrower than the label.
            this.shownLabels[i] = textRenderer.method_27523(options.label(i), Math.max(1, this.chipWidth[i] - 4));
            int textWidth = textRenderer.method_1727(this.shownLabels[i]);
            // Centers the label. The offset is relative to the widget's x and is added at render
            // time.
            this.labelX[i] = this.chipX[i] + (this.chipWidth[i] - textWidth) / 2;
        }

        // Whole lines only, and no trailing gap, so container math keeps the true height.
        this.field_22759 = Math.max(1, placement.lines()) * ROW_PITCH - GAP;
    }

    /**
     * The chip row a plain setting wants: click and arrow-key selection set through
     * the setting's setter, then {@code onChange} runs.
     */
    public static ChipRow forSetting(class_327 textRenderer, int x, int y, int width,
            OptionSetting setting, ChipOptions options, Runnable onChange) {
        // choose() skips values equal to the current one, so onChange runs only after a real
        // change.
        ChipRow row = new ChipRow(textRenderer, x, y, width, options, setting::getValue, value -> {
            setting.setValue(value);
            onChange.run();
        });
        row.setTooltipText(setting.getDescription());
        return row;
    }

    /**
     * Tooltip shown for any chip that carries no entry of its own. A chip's own
     * {@link ChipOptions#tooltip} entry wins when non-empty.
     */
    public void setTooltipText(String tooltip) {
        this.tooltipText = tooltip == null ? "" : tooltip;
    }

    /**
     * Lays the chips out all at the widest chip's width when they fit on one line that
     * way, otherwise at their natural widths, wrapping inside {@code panelWidth}.
     */
    static FlowLayout.Placement place(int[] naturalWidths, int panelWidth) {
        int widest = 0;
        for (int w : naturalWidths) widest = Math.max(widest, w);
        int count = naturalWidths.length;
        // Uniform width applies only if every chip at the widest width fits on one line. For
        // example, 3 chips at 40 px need 3 × 40 + 2 × 3 = 126 ≤ panelWidth. count > 0 keeps an
        // empty row on the natural path.
        if (count > 0 && count * widest + (count - 1) * GAP <= panelWidth) {
            int[] uniform = new int[count];
            Arrays.fill(uniform, widest);
            return FlowLayout.wrap(uniform, panelWidth, GAP);
        }
        return FlowLayout.wrap(naturalWidths, panelWidth, GAP);
    }

    /** The chip under {@code (mouseX, mouseY)}, or {@code -1} — the click & hover hit. */
    int chipAt(double mouseX, double mouseY) {
        for (int i = 0; i < chipX.length; i++) {
            int left = method_46426() + chipX[i];
            int top = method_46427() + chipY[i];
            // Half-open bounds. Gap pixels belong to no chip, and chipAt returns -1 there.
            if (mouseX >= left && mouseX < left + chipWidth[i]
                && mouseY >= top && mouseY < top + CHIP_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        // A click on the gap between chips is a miss, not a select of anything.
        choose(chipAt(click.comp_4798(), click.comp_4799()));
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Acts only when method_37303 holds, one of method_74232 / method_74233 holds, and at
        // least one option exists. Anything else returns false so the input falls through.
        if (!method_37303() || (!input.method_74232() && !input.method_74233()) || options.size() == 0) {
            return false;
        }
        int current = options.indexOf(selected.get());
        // A current value not in the catalog jumps to the first chip in either direction. Steps
        // clamp at both ends without wrapping. Forward from the last of 3 clamps to 2, which
        // choose() then ignores.
        int target = current < 0 ? 0 : current + (input.method_74232() ? -1 : 1);
        choose(Math.max(0, Math.min(options.size() - 1, target)));
        return true;
    }

    private void choose(int index) {
        // The -1 from a miss on chipAt ends here.
        if (index < 0 || index >= options.size()) return;
        String value = options.value(index);
        // Reselecting the current value does nothing.
        if (!value.equals(selected.get())) onSelect.accept(value);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // No chip counts as hovered unless both method_49606 and field_22763 hold. Without hover
        // there is no tint and no tooltip.
        int hovered = method_49606() && field_22763 ? chipAt(mouseX, mouseY) : -1;
        String current = selected.get();

        for (int i = 0; i < chipX.length; i++) {
            boolean chosen = options.value(i).equals(current);
            int left = method_46426() + chipX[i];
            int top = method_46427() + chipY[i];

            KitPaint.plate(context, left, top, chipWidth[i], CHIP_HEIGHT, chosen, i == hovered);
            context.method_51433(textRenderer, shownLabels[i],
                    method_46426() + labelX[i], top + 3,
                    KitPaint.content(chosen, i == hovered, field_22763), true);

            // Focus ring around the selected chip.
            if (chosen) KitPaint.focusRing(context, this, left, top, chipWidth[i], CHIP_HEIGHT);
        }

        // A chip's own tooltip wins over the row's.
        if (hovered >= 0) {
            String specific = options.tooltip(hovered);
            // If both the chip tooltip and the row tooltip are "", "" is passed on.
            GuiTooltips.draw(context, textRenderer, specific.isEmpty() ? tooltipText : specific, mouseX, mouseY);
        }
    }

    @Override
    protected void method_47399(class_6382 narration) {
        method_37021(narration);
    }
}
