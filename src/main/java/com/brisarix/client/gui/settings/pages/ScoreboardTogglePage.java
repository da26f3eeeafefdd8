/*
 * Adds a full-width reset button above the module's generic settings. The position reset happens
 * both from the button, which saves at once, and when defaults are reset.
 */
package com.brisarix.client.gui.settings.pages;

import com.brisarix.client.gui.component.ThemedButton;
import com.brisarix.client.gui.settings.Rect;
import com.brisarix.client.gui.settings.SettingsPage;
import com.brisarix.client.gui.settings.SettingsPageContext;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;

import net.minecraft.class_2561;

/**
 * Scoreboard Toggle: a button that resets the scoreboard to its vanilla position, above
 * the module's settings.
 */
public final class ScoreboardTogglePage implements SettingsPage {
    private final ScoreboardToggleModule module;

    public ScoreboardTogglePage(ScoreboardToggleModule module) {
        this.module = module;
    }

    @Override
    public int layout(SettingsPageContext ctx, Rect area, int y) {
        ctx.addWidget(new ThemedButton(ctx.textRenderer(), area.x() + 10, y, area.width() - 20, 18,
                class_2561.method_43470("Reset to Vanilla Position"), () -> {
                    module.resetPositionToVanilla();
                    ctx.saveConfig();
                }));
        // Covers the 18 px button plus an 8 px gap before the settings.
        y += 26;
        return ctx.layoutSettings(module.getSettings(), area, y, 8);
    }

    // Also resets the scoreboard position.
    @Override
    public void resetDefaults(com.brisarix.client.core.module.Module module) {
        // The parameter shadows the field, so the position reset always targets this page's own
        // module, after the default reset has run.
        SettingsPage.super.resetDefaults(module);
        this.module.resetPositionToVanilla();
    }
}
