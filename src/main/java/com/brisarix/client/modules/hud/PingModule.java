/*
 * Exposes ping display toggles that are read by the HUD element it registers and, through
 * PingTabListBridge, by tab list and nametag rendering. The constructor hands the module to that
 * bridge, so the bridge consults the most recently built instance.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.hud.PingHudElement;

/** Ping display settings for the HUD, the tab list and nametags. */
public class PingModule extends com.brisarix.client.core.module.Module {
    private final BooleanSetting showNumberPing = addSetting(
            new BooleanSetting("Show Number Ping", true, "Show ping numbers in TAB."));
    private final BooleanSetting showHudPing = addSetting(
            new BooleanSetting("Show HUD Ping", true, "Show your ping on the HUD."));
    private final BooleanSetting nametagPing = addSetting(
            new BooleanSetting("Nametag Ping", false, "Show other players' ping on their nametags."));
    private final OptionSetting nametagPosition = addSetting(
            new OptionSetting("Nametag Position", new String[]{"Beside", "Below"}, "Beside", "Put the ping beside or below the name."));
    private final BooleanSetting nametagSuffix = addSetting(
            new BooleanSetting("Show ms Suffix", true, "Add \"ms\" after nametag ping."));

    public PingModule() {
        super("Ping Display", "Display your current server latency.", ModuleCategory.HUD);
        Brisarix.hud().register(new PingHudElement(this));
        PingTabListBridge.setInstance(this);
    }

    public boolean isShowNumberPing(){ return showNumberPing.getValue(); }
    public boolean isShowHudPing(){ return showHudPing.getValue(); }
    /**
     * Only the nametag check includes isEnabled here; the tab list number gets that check from
     * PingTabListBridge instead.
     */
    public boolean isShowNametagPing(){ return isEnabled() && nametagPing.getValue(); }
    /**
     * Any value other than "Below" places the ping beside the name.
     */
    public boolean isNametagBelow(){ return "Below".equals(nametagPosition.getValue()); }
    public boolean isNametagSuffix(){ return nametagSuffix.getValue(); }
}
