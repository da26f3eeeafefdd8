/*
 * Lays out the Enchant Glint page: a fixed-height glint preview widget at the top, followed by the
 * module's settings in their default rows.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.GlintPreviewWidget;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.EnchantGlintModule;

/** Enchant Glint's page: a live glint preview, then one row per setting. */
public final class EnchantGlintPage implements SettingsPage {

    private final EnchantGlintModule module;

    public EnchantGlintPage(EnchantGlintModule module) {
        this.module = module;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        // The preview is inset 10px on each side and is 82px tall; the next line moves rowY past
        // that height plus an 8px gap.
        ctx.addWidget(new GlintPreviewWidget(ctx.textRenderer(), area.x() + 10, rowY, area.width() - 20, 82, module));
        rowY += 82 + 8;
        return ctx.layoutSettings(module.getSettings(), area, rowY, 8);
    }
}
