/*
 * Keeps separate switches for left-button (0) and right-button (1) inventory clicks; blocksButton
 * applies them only while the module is enabled, whereas isProtected and setProtected work on the
 * switches directly.
 */
package com.brisarix.client.modules.utility;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;

public final class NoItemClicksModule extends com.brisarix.client.core.module.Module {

    private final BooleanSetting blockLeft = addSetting(new BooleanSetting(
            "Disable Left Click", true, "A left click alone cannot attach an item stack to the cursor; left-drag still moves it safely."));
    private final BooleanSetting blockRight = addSetting(new BooleanSetting(
            "Disable Right Click", false, "A right click alone cannot attach half a stack to the cursor; right-drag still moves it safely."));

    public NoItemClicksModule() {
        super("No Item Clicks", "Choose which inventory clicks require a drag so items cannot get stuck on the cursor.",
                ModuleCategory.UTILITY);
        setAddedIn("1.0.49");
    }

    public boolean isProtected(int button) {
        // Button 0 reads the left switch and button 1 the right; any other button gives false.
        return button == 0 ? blockLeft.getValue() : button == 1 && blockRight.getValue();
    }

    public void setProtected(int button, boolean value) {
        // Any other button number changes nothing.
        if (button == 0) blockLeft.setValue(value);
        else if (button == 1) blockRight.setValue(value);
    }

    public boolean blocksButton(int button) {
        // For button 0 with the left switch on, this gives true only while enabled.
        return isEnabled() && (button == 0 && blockLeft.getValue() || button == 1 && blockRight.getValue());
    }
}
