package com.brisarix.client.gui.settings;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.component.ChipRow;
import com.brisarix.client.gui.component.ColorPickerWidget;
import com.brisarix.client.gui.component.FlowLayout;
import com.brisarix.client.gui.component.IconToggle;
import com.brisarix.client.gui.component.SettingSlider;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.component.ToggleSwitch;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.class_2960;

/**
 * Small row-construction helpers for settings pages: a label on the left, a control in the
 * middle and a reset button on the right.
 */
public final class SettingRows {
    public static final int ROW_HEIGHT = 16;
    public static final int ROW_GAP = 6;
    public static final int GRID_GAP = 4;

    private static final int COLUMN_GAP = 6;
    private static final int MIN_PICKER_WIDTH = 150;

    private SettingRows() {}

    public static int labelWidth(Rect area) {
        // Example: width 200 gives (200-20)/3 = 60; width 400 gives 126, capped to 104.
        return Math.max(56, Math.min(104, (area.width() - SettingsPage.PADDING * 2) / 3));
    }

    public static int controlX(Rect area) {
        return area.x() + SettingsPage.PADDING + labelWidth(area) + COLUMN_GAP;
    }

    public static int controlWidth(Rect area) {
        // Never below 40, even when the reset button leaves less room.
        return Math.max(40, SettingsUi.settingResetX(area) - COLUMN_GAP - controlX(area));
    }

    public static int toggle(SettingsPageContext ctx, Rect area, int y, String name,
                             BooleanSetting setting, Runnable afterChange) {
        row(ctx, area, y, name, setting);
        ctx.addWidget(new ToggleSwitch(
                SettingsUi.settingResetX(area) - 4 - 26,
                y + 1, setting::getValue, value -> {
            setting.setValue(value);
            commit(ctx, afterChange);
        }));
        ctx.addSettingResetButton(setting, area, y);
        return y + ROW_HEIGHT + ROW_GAP;
    }

    public static int chips(SettingsPageContext ctx, Rect area, int y, String name,
                            OptionSetting setting, ChipOptions options, Runnable afterChange) {
        row(ctx, area, y, name, setting);
        ChipRow chips = ctx.addWidget(ChipRow.forSetting(ctx.textRenderer(), controlX(area), y + 1,
                controlWidth(area), setting, options, () -> commit(ctx, afterChange)));
        ctx.addSettingResetButton(setting, area, y);
        // A chip row may wrap taller than one row, and the step then follows its height plus 2.
        return y + Math.max(ROW_HEIGHT, chips.method_25364() + 2) + ROW_GAP;
    }

    public static int slider(SettingsPageContext ctx, Rect area, int y, String name,
                             DoubleSetting setting, DoubleFunction<String> format, Runnable afterChange) {
        row(ctx, area, y, name, setting);
        ctx.addWidget(new SettingSlider(ctx.textRenderer(), controlX(area), y,
                controlWidth(area), ROW_HEIGHT, null, setting, format, () -> commit(ctx, afterChange)));
        ctx.addSettingResetButton(setting, area, y);
        return y + ROW_HEIGHT + ROW_GAP;
    }

    public static int swatch(SettingsPageContext ctx, Rect area, int y, String name, ColorSetting setting) {
        row(ctx, area, y, name, setting);
        addSwatch(ctx, controlX(area), y, controlWidth(area), null, setting,
                setting::getValue, setting::setValue);
        ctx.addSettingResetButton(setting, area, y);
        return y + ROW_HEIGHT + ROW_GAP;
    }

    /** All color widgets share the menu's key-based single-open popup policy. */
    public static SwatchRow addSwatch(SettingsPageContext ctx, int x, int y, int width,
                                      String label, Object key, IntSupplier getter, IntConsumer setter) {
        SwatchRow row = ctx.addWidget(new SwatchRow(ctx.textRenderer(), x, y, width, label, getter,
                () -> key.equals(ctx.expandedColorKey()), () -> ctx.toggleColorPicker(key)));
        // The picker is added right after its swatch, and only while this key is the open one.
        addPickerIfOpen(ctx, key, new Rect(x, y, width, ROW_HEIGHT), getter, setter);
        return row;
    }

    public static void addPickerIfOpen(SettingsPageContext ctx, Object key, Rect anchor,
                                       IntSupplier getter, IntConsumer setter) {
        if (!key.equals(ctx.expandedColorKey())) return;
        Rect area = ctx.area();
        // Width is at least the anchor width or 150, but no wider than the padded area and never
        // below 1.
        int width = Math.min(Math.max(1, area.width() - SettingsPage.PADDING * 2),
                Math.max(anchor.width(), MIN_PICKER_WIDTH));
        // X follows the anchor but shifts left so the picker ends inside the right padding, and
        // never starts left of the left padding.
        int x = Math.max(area.x() + SettingsPage.PADDING,
                Math.min(anchor.x(), area.x() + area.width() - SettingsPage.PADDING - width));
        int y = ctx.colorPopupY(anchor.y(), anchor.y() + anchor.height());
        ctx.addColorPicker(new ColorPickerWidget(ctx.textRenderer(), x, y, width, getter, setter),
                new Rect(x - 2, y - 2, width + 4, 95), anchor);
    }

    public static IconToggle iconToggle(SettingsPageContext ctx, class_2960 icon, String label,
                                        BooleanSetting setting, Runnable afterChange) {
        return IconToggle.forSetting(ctx.textRenderer(), 0, 0,
                IconToggle.preferredWidth(ctx.textRenderer(), label), icon, label, setting,
                () -> commit(ctx, afterChange));
    }

    /**
     * Places equal-width icon toggles with {@link FlowLayout#wrap} and registers them with
     * the page.
     *
     * @return next y coordinate including a trailing row gap
     */
    public static int toggleGrid(SettingsPageContext ctx, Rect area, int y, List<IconToggle> toggles) {
        // An empty list adds nothing, not even a row gap.
        if (toggles.isEmpty()) return y;
        int width = 0;
        // Every toggle takes the widest method_25368 value, so the grid columns line up.
        for (IconToggle toggle : toggles) width = Math.max(width, toggle.method_25368());
        int[] widths = new int[toggles.size()];
        Arrays.fill(widths, width);
        FlowLayout.Placement placement = FlowLayout.wrap(widths,
                area.width() - SettingsPage.PADDING * 2, GRID_GAP);
        for (int i = 0; i < toggles.size(); i++) {
            IconToggle toggle = toggles.get(i);
            // Coordinates come from the wrap placement: the padded left edge plus its x, and y
            // plus its line index times 24, with the placement width applied after.
            toggle.method_46421(area.x() + SettingsPage.PADDING + placement.x()[i]);
            toggle.method_46419(y + placement.line()[i] * 24);
            toggle.method_25358(placement.width()[i]);
            ctx.addWidget(toggle);
        }
        // The last line's trailing GRID_GAP is removed and ROW_GAP added; e.g. 2 lines from y 100
        // give 100+48-4+6 = 150.
        return y + placement.lines() * 24 - GRID_GAP + ROW_GAP;
    }

    private static void row(SettingsPageContext ctx, Rect area, int y, String name, Setting<?> setting) {
        ctx.addLabel(name, setting.getDescription(), area.x() + SettingsPage.PADDING,
                y + 4, labelWidth(area));
    }

    private static void commit(SettingsPageContext ctx, Runnable afterChange) {
        // Saving runs before afterChange, so the callback runs with the config already saved.
        ctx.saveConfig();
        afterChange.run();
    }
}
