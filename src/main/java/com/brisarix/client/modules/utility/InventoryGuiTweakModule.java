package com.brisarix.client.modules.utility;

import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.DoubleSetting;

/**
 * Gives inventories and containers their own GUI scale; the factor is applied through
 * {@link InventoryGuiTweakBridge}.
 */
public final class InventoryGuiTweakModule extends com.brisarix.client.core.module.Module {

    /**
     * Which {@link com.brisarix.client.gui.scale.GuiScaleLevels#level} the container GUI renders at. Hidden from the
     * settings list.
     */
    private final DoubleSetting scaleLevel = (DoubleSetting) addSetting(
            new DoubleSetting("Inventory Scale Level", 2.0, 0.0, 6.0, 1.0)).setHidden(true);

    public InventoryGuiTweakModule() {
        super("Inventory GUI Tweak", "Give inventories and containers their own GUI scale.", ModuleCategory.UTILITY);
        setAddedIn("1.0.49");
    }

    /**
     * Returns the setting itself, so the bridge reads the live value. The level runs 0 to 6 in
     * steps of 1 and defaults to 2.
     */
    public DoubleSetting scaleLevel() {
        return scaleLevel;
    }
}
