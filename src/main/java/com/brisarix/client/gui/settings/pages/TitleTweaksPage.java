/*
 * Lays out the title module's settings in two headed sections, appearance then lifecycle. The row
 * y is passed through each context call, so every call starts where the previous one ended, and
 * the final y is returned to the caller.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.gui.settings.SettingsUi;
import com.brisarix.client.modules.hud.TitleTweaksModule;

/** The title-tweaks tab: hide or rescale the vanilla in-game title. */
public final class TitleTweaksPage implements SettingsPage {
    private final TitleTweaksModule module;

    public TitleTweaksPage(TitleTweaksModule module) {
        this.module = module;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int rowY) {
        rowY = ctx.addSettingsSection("Title Appearance", area, rowY, 6);
        rowY = ctx.layoutSettings(SettingsUi.settingsNamed(module,
                "Disable Titles", "Title Scale", "Automatic Title Scaling",
                "Title Opacity", "Remove Text Shadow"), area, rowY, 6);
        // The lifecycle section starts at whatever y the appearance rows ended on, so adding a
        // setting above pushes it down with no other change.
        rowY = ctx.addSettingsSection("Lifecycle", area, rowY, 6);
        return ctx.layoutSettings(SettingsUi.settingsNamed(module,
                "Clear Titles on Disconnect"), area, rowY, 6);
    }
}
