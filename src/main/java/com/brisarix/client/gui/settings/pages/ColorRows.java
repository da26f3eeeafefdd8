package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.gui.component.SwatchRow;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingRows;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;

/**
 * Colour rows: a label with a hover description beside a
 * {@link SwatchRow}, followed by the setting's reset button.
 */
final class ColorRows {
    private ColorRows() {
    }

    /**
     * Adds a colour row and returns its bounds.
     *
     * @param ctx the settings page context
     * @param area the content area
     * @param y the top edge of the row
     * @param label the row's label
     * @param description the hover-box description
     * @param setting the colour it edits
     * @return the row bounds, from the label to the reset button
     */
    static Rect add(final SettingsPageContext ctx, final Rect area, final int y, final String label,
            final String description, final ColorSetting setting) {
        int left = area.x() + 10;
        // The label sits 4 px lower to line up with the swatch row.
        ctx.addLabel(label, description, left, y + 4, SettingRows.labelWidth(area));
        SwatchRow swatch = SettingRows.addSwatch(ctx, SettingRows.controlX(area), y,
                SettingRows.controlWidth(area), null, setting, setting::getValue, setting::setValue);
        // The swatch repeats the description, so hovering the control also explains it.
        swatch.setTooltipText(description);
        ctx.addSettingResetButton(setting, area, y);
        // The bounds span from the label's left edge to 18 px past the reset button's x, 16 px
        // high.
        return new Rect(left, y, SettingsUi.settingResetX(area) + 18 - left, 16);
    }
}
