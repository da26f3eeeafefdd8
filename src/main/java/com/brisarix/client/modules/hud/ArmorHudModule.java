/*
 * Holds every setting of the armor durability HUD and exposes them through getters that resolve
 * effective values. The element is created in a field initializer, then in the constructor
 * registered with the HUD and handed with this module to ArmorDurabilityBridge. applySettingConfig
 * loads saved JSON first and then maps older keys onto current options. Several getters let the
 * layout mode override stored values: the hotbar layout forces zero spacing, scale 1 and the
 * Hotbar background.
 */
package com.brisarix.client.modules.hud;

import com.google.gson.JsonObject;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.ArmorDurabilityBridge;
import com.brisarix.client.hud.ArmorHudElement;

public class ArmorHudModule extends com.brisarix.client.core.module.Module {

    /**
     * Getters compare against these exact strings, so renaming an option needs matching changes in
     * isHotbarAnchored, isFreeLayout, isVertical and the mapping in applySettingConfig.
     */
    private final OptionSetting  layoutMode       = addSetting(new OptionSetting("Layout Mode", new String[]{"Horizontal Hotbar", "Vertical Side Panel", "Free HUD Layout"}, "Horizontal Hotbar", "Choose a hotbar-anchored row, a vertical side panel, or a freely positioned HUD."));
    /**
     * Only the exact right-side string counts as right; isHotbarAnchorRight treats any other
     * stored value as left.
     */
    private final OptionSetting hotbarAnchor = addSetting(new OptionSetting("Hotbar Anchor", new String[]{"Left of Vanilla Hotbar", "Right of Vanilla Hotbar"}, "Left of Vanilla Hotbar", "Used by Horizontal Hotbar layout."));
    private final BooleanSetting showHands       = addSetting(new BooleanSetting("Show Hands", false));
    private final OptionSetting  offhandBehavior = addSetting(new OptionSetting("Offhand Behavior", new String[]{"Hide Offhand", "Show Offhand", "Show Offhand Only When Occupied"}, "Show Offhand", "Controls the offhand cell when hand slots are enabled."));
    /**
     * Hidden and not read by isVertical; its value only matters when a loaded config lacks Layout
     * Mode.
     */
    private final BooleanSetting vertical        = addSetting((BooleanSetting) new BooleanSetting("Vertical Layout", false).setHidden(true));
    private final BooleanSetting reversed        = addSetting(new BooleanSetting("Reverse Order", false));
    private final OptionSetting  widgetShown     = addSetting(new OptionSetting("Show Slots", new String[]{"Not Empty", "Always", "If Any Present", "Damaged Pieces"}, "Not Empty", "Choose which slots appear."));
    private final BooleanSetting showEmptySlotIcons = addSetting(new BooleanSetting("Show Empty Slot Icons", true));
    private final OptionSetting  backgroundStyle = addSetting(new OptionSetting("Background Style", new String[]{"Flat", "Hotbar", "None"}, "Flat", "Choose the cell background."));
    private final ColorSetting   backgroundColor = addSetting(new ColorSetting("Background Color", 0xC01A0808));
    /**
     * Ranges 0 to 8 in steps of 1, but getSlotSpacing ignores it in the hotbar layout.
     */
    private final DoubleSetting  slotSpacing     = addSetting(new DoubleSetting("Slot Spacing", 0.0D, 0.0D, 8.0D, 1.0D));
    private final DoubleSetting  iconScale       = addSetting(new DoubleSetting("Icon Scale", 1.0D, 0.75D, 1.50D, 0.05D));
    /**
     * Master switch: isShowNumber and isShowPercentage both return false while it is off, whatever
     * Durability Display holds.
     */
    private final BooleanSetting showNumber      = addSetting(new BooleanSetting("Show Durability Number", false, "Show custom numeric or percentage durability text; vanilla durability bars remain visible when off."));
    private final OptionSetting  numberPosition   = addSetting(new OptionSetting("Number Position", new String[]{"Automatic", "Left", "Right", "Top", "Bottom"}, "Automatic", "Use Ardel-style placement: above horizontal slots and left of vertical slots."));
    /**
     * Hidden; read only when a loaded config lacks Durability Display.
     */
    private final BooleanSetting showPercentage   = addSetting((BooleanSetting) new BooleanSetting("Show As Percentage", true).setHidden(true));
    private final OptionSetting  durabilityDisplay = addSetting(new OptionSetting("Durability Display", new String[]{"Number", "Percentage", "Number + Percentage"}, "Percentage", "Choose whether durability is shown as a number, a percentage, or both."));
    private final BooleanSetting colorByHealth    = addSetting(new BooleanSetting("Color By Durability", true, "Color the numbers green, yellow or red by how much durability is left."));
    private final BooleanSetting warningShown     = addSetting(new BooleanSetting("Show Low Durability Warning", true, "Show a bobbing icon on a piece that is almost broken."));
    private final DoubleSetting  warningBobIntensity = addSetting(new DoubleSetting("Warning Bob Intensity", 3.0D, 0.0D, 6.0D, 1.0D));
    private final DoubleSetting  minDurabilityValue   = addSetting(new DoubleSetting("Warning Below Durability", 20.0D, 0.0D, 100.0D, 1.0D, "Warn when a piece has this many uses left or fewer."));
    /**
     * A fraction from 0 to 1, not a percent: the default 0.10 means ten percent of full
     * durability.
     */
    private final DoubleSetting  minDurabilityPercentage = addSetting(new DoubleSetting("Warning Below Percentage", 0.10D, 0.0D, 1.0D, 0.01D, "Warn when a piece has this share of its durability left or less."));
    private final BooleanSetting pushBossBars    = addSetting(new BooleanSetting("Push Boss Bars", true, "Move boss bars down when the armor HUD occupies the top area."));
    private final BooleanSetting pushStatusEffects = addSetting(new BooleanSetting("Push Status Effects", true, "Move status-effect icons away from the armor HUD when they overlap."));
    private final BooleanSetting pushSubtitles    = addSetting(new BooleanSetting("Push Subtitles", true, "Move subtitles away from the armor HUD when it occupies the bottom area."));
    /**
     * Declared after all settings, and field initializers run in declaration order, so every
     * setting exists before this module is passed to the element.
     */
    private final ArmorHudElement element = new ArmorHudElement(this);

    public ArmorHudModule() {
        super("Armor Durability", "Display equipped armor and durability.", ModuleCategory.HUD);
        Brisarix.hud().register(element);
        ArmorDurabilityBridge.setInstance(this, element);
    }

    public void applySettingConfig(JsonObject settings) {
        // Keys are matched by setting name; settings absent from the JSON keep their current
        // values and unknown keys are ignored.
        for (Setting<?> setting : getSettings()) if (settings.has(setting.getName())) setting.fromJson(settings.get(setting.getName()));
        // Runs after the loop so vertical already holds the loaded value: Vertical Layout true
        // with no Layout Mode becomes Vertical Side Panel, false becomes Horizontal Hotbar.
        if (!settings.has(layoutMode.getName()) && settings.has(vertical.getName())) layoutMode.setValue(vertical.getValue() ? "Vertical Side Panel" : "Horizontal Hotbar");
        // Stored styles Rounded or Rounded Corners, which are not among the current options, are
        // replaced with Flat after the loop has loaded them.
        if (settings.has(backgroundStyle.getName()) && ("Rounded".equals(settings.get(backgroundStyle.getName()).getAsString()) || "Rounded Corners".equals(settings.get(backgroundStyle.getName()).getAsString()))) backgroundStyle.setValue("Flat");
        // Configs without this setting derive it from the legacy number/percentage toggles.
        if (!settings.has(durabilityDisplay.getName())) {
            // Example: showNumber true with showPercentage false gives Number, and showNumber
            // false gives Percentage whatever showPercentage holds; this also relies on the loop
            // having run first.
            if (showNumber.getValue() && showPercentage.getValue()) durabilityDisplay.setValue("Number + Percentage");
            else if (showNumber.getValue()) durabilityDisplay.setValue("Number");
            else durabilityDisplay.setValue("Percentage");
        }
    }

    public ArmorHudElement getElement() { return element; }
    public String getLayoutMode() { return layoutMode.getValue(); }
    public String getHotbarAnchor() { return hotbarAnchor.getValue(); }
    public boolean isHotbarAnchored() { return "Horizontal Hotbar".equals(getLayoutMode()); }
    /**
     * True for Flat and also for None; false whenever the hotbar layout forces the Hotbar style.
     */
    public boolean isCustomBackground() { return !"Hotbar".equals(getBackgroundStyle()); }
    public boolean isHotbarAnchorRight() { return "Right of Vanilla Hotbar".equals(getHotbarAnchor()); }
    public boolean isFreeLayout() { return "Free HUD Layout".equals(getLayoutMode()); }
    /**
     * These return the setting objects themselves, without the hotbar-layout override that
     * getSlotSpacing and getIconScale apply.
     */
    public DoubleSetting getSlotSpacingSetting() { return slotSpacing; }
    public DoubleSetting getIconScaleSetting() { return iconScale; }
    public double getSlotSpacing() { return isHotbarAnchored() ? 0.0D : slotSpacing.getValue(); }
    public double getIconScale() { return isHotbarAnchored() ? 1.0D : iconScale.getValue(); }
    public String getDurabilityDisplay() { return durabilityDisplay.getValue(); }
    public boolean isPushBossBars() { return pushBossBars.getValue(); }
    public boolean isPushStatusEffects() { return pushStatusEffects.getValue(); }
    public boolean isPushSubtitles() { return pushSubtitles.getValue(); }
    public boolean isShowHands() { return showHands.getValue(); }
    public String getOffhandBehavior() { return offhandBehavior.getValue(); }
    public boolean isVertical() { return "Vertical Side Panel".equals(getLayoutMode()); }
    public boolean isReversed() { return reversed.getValue(); }
    public String getWidgetShown() { return widgetShown.getValue(); }
    public boolean isShowEmptySlotIcons() { return showEmptySlotIcons.getValue(); }
    /**
     * The hotbar layout returns Hotbar even if backgroundStyle still holds Flat or None.
     */
    public String getBackgroundStyle() { return isHotbarAnchored() ? "Hotbar" : backgroundStyle.getValue(); }
    public int getBackgroundColor() { return backgroundColor.getValue(); }
    /**
     * With showNumber on, Number shows only the number, Percentage only the percentage, and Number
     * + Percentage makes this and isShowPercentage both true.
     */
    public boolean isShowNumber() { return showNumber.getValue() && !"Percentage".equals(getDurabilityDisplay()); }
    public String getNumberPosition() {
        // Automatic resolves to Left for the vertical side panel and to Top for the hotbar and
        // free layouts.
        if ("Automatic".equals(numberPosition.getValue())) return isVertical() ? "Left" : "Top";
        return numberPosition.getValue();
    }
    public boolean isShowPercentage() { return showNumber.getValue() && !"Number".equals(getDurabilityDisplay()); }
    /**
     * Returns the raw toggle, unlike isShowNumber, which also consults Durability Display.
     */
    public boolean isShowDurabilityNumber() { return showNumber.getValue(); }
    public boolean isColorByHealth() { return colorByHealth.getValue(); }
    public boolean isWarningShown() { return warningShown.getValue(); }
    public int getWarningBobIntensity() { return warningBobIntensity.getValue().intValue(); }
    /**
     * intValue truncates toward zero, so a stored 20.0 gives 20; the step of 1 keeps values whole.
     */
    public int getMinDurabilityValue() { return minDurabilityValue.getValue().intValue(); }
    public double getMinDurabilityPercentage() { return minDurabilityPercentage.getValue(); }
}
