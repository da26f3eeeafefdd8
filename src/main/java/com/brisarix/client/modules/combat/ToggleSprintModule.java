/*
 * Each tick, while the module is enabled, field_1724 exists, the field_1894 key reports
 * method_1434 as true and method_5715 returns false, it calls method_5728(true) on field_1724. The
 * constructor registers a ToggleSprintHudElement built around this module, and isShowIndicator
 * exposes the Show Indicator toggle.
 */
package com.brisarix.client.modules.combat;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.hud.ToggleSprintHudElement;

import net.minecraft.class_310;

public class ToggleSprintModule extends com.brisarix.client.core.module.Module {
    private final BooleanSetting showIndicator = addSetting(new BooleanSetting("Show Indicator", true));

    public ToggleSprintModule() {
        super("Toggle Sprint", "Sprint automatically while moving forward.", ModuleCategory.COMBAT);
        Brisarix.hud().register(new ToggleSprintHudElement(this));
    }

    @Override
    public void onTick() {
        class_310 client = class_310.method_1551();
        // Returns before any call on field_1724 when it is null.
        if (client.field_1724 == null) return;

        // Only ever passes true; nothing in this class calls method_5728 with false.
        if (isEnabled() && client.field_1690.field_1894.method_1434() && !client.field_1724.method_5715()) {
            client.field_1724.method_5728(true);
        }
    }

    public boolean isShowIndicator() {
        return showIndicator.getValue();
    }
}
