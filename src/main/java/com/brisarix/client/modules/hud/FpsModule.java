/*
 * A module holding a text colour and a background toggle for the FPS display. Building it
 * registers an FpsHudElement, given this module, with the HUD, so each instance adds one element.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.hud.FpsHudElement;

public class FpsModule extends com.brisarix.client.core.module.Module {

    private final ColorSetting textColor =
        addSetting(new ColorSetting("Text Color", 0xFFE8323C));
    private final BooleanSetting showBackground =
        addSetting(new BooleanSetting("Show Background", true));

    public FpsModule() {
        super("FPS Display", "Display your current framerate.", ModuleCategory.HUD);

        // Register the HUD element that draws this module.
        Brisarix.hud().register(new FpsHudElement(this));
    }

    /**
     * Returns the setting object itself rather than its value, unlike isBackgroundShown.
     */
    public ColorSetting getTextColor() { return textColor; }
    public boolean isBackgroundShown() { return showBackground.getValue(); }
}
