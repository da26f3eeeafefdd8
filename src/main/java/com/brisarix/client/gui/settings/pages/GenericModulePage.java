package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;

/** The fallback page for modules without a custom one - each {@code Setting} renders
 *  as its own default row. */
public final class GenericModulePage implements SettingsPage {

    private final com.brisarix.client.core.module.Module module;

    public GenericModulePage(com.brisarix.client.core.module.Module module) {
        this.module = module;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        // Every setting is laid out as its default row, starting at rowY. The return value is the
        // y below the last row.
        return ctx.layoutSettings(module.getSettings(), area, rowY, 8);
    }
}
