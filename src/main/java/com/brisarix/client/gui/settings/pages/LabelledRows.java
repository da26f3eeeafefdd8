/*
 * Builds standard setting rows for one module, looking each setting up by name and taking its
 * title from a label map. Each row method hands ctx, area and the current y to SettingRows and
 * returns its int result unchanged. A key missing from the label map gives a null title. The
 * relayout flag decides whether a change triggers ctx.rebuild or does nothing.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.gui.component.ChipOptions;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;

import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleFunction;

/** Settings rows whose titles come from a label map keyed by setting name. */
final class LabelledRows {
    private final SettingsPageContext ctx;
    private final Rect area;
    private final com.brisarix.client.core.module.Module module;
    private final Map<String, String> labels;

    LabelledRows(SettingsPageContext ctx, Rect area, com.brisarix.client.core.module.Module module,
                 Map<String, String> labels) {
        this.ctx = ctx;
        this.area = area;
        this.module = module;
        this.labels = labels;
    }

    int toggle(int y, String key, boolean relayout) {
        return SettingRows.toggle(ctx, area, y, labels.get(key),
                SettingsUi.setting(module, key, BooleanSetting.class), onChange(relayout));
    }

    int chips(int y, String key, Map<String, String> chipLabels,
              Map<String, String> tips, boolean relayout) {
        OptionSetting option = SettingsUi.setting(module, key, OptionSetting.class);
        return SettingRows.chips(ctx, area, y, labels.get(key), option,
                options(option, chipLabels, tips), onChange(relayout));
    }

    /**
     * Slider changes never rebuild the page.
     */
    int slider(int y, String key, DoubleFunction<String> formatter) {
        return SettingRows.slider(ctx, area, y, labels.get(key),
                SettingsUi.setting(module, key, DoubleSetting.class), formatter, onChange(false));
    }

    int swatch(int y, String key) {
        return SettingRows.swatch(ctx, area, y, labels.get(key),
                SettingsUi.setting(module, key, ColorSetting.class));
    }

    static ChipOptions options(OptionSetting option, Map<String, String> chipLabels,
                               Map<String, String> tips) {
        ChipOptions ring = ChipOptions.of(option, chipLabels);
        // Tooltips are attached only when the map is non-empty.
        return tips.isEmpty() ? ring : ring.withTooltips(tips);
    }

    /**
     * Formats with two decimals in Locale.ROOT (always a dot) and drops at most one trailing zero:
     * 1.5 becomes "1.50", then "1.5x"; 2.0 becomes "2.0x"; 1.25 stays "1.25x".
     */
    static String times(double value) {
        String s = String.format(Locale.ROOT, "%.2f", value);
        if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s + "x";
    }

    private Runnable onChange(boolean relayout) {
        return relayout ? ctx::rebuild : () -> {};
    }
}
