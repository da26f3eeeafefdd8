package com.brisarix.client.modules.combat;

/**
 * The item cooldowns the Cooldowns module can show.
 *
 * <p>The declared order breaks ties when two cooldowns have the same time left ({@link CooldownList}).
 */
public enum CooldownKind {
    /**
     * The declared order matters: CooldownDemo's arrays are read by ordinal, its fallback assumes
     * ENDER_PEARL is first, and ties between equal remainders follow it.
     */
    ENDER_PEARL("Ender Pearl", "Pearl", "ender_pearl", true, false),
    WIND_CHARGE("Wind Charge", "Wind", "wind_charge", true, false),
    SHIELD("Shield Disabled", "Shield", "shield", true, true),
    CHORUS_FRUIT("Chorus Fruit", "Chorus", "chorus_fruit", false, false),
    GOAT_HORN("Goat Horn", "Horn", "goat_horn", false, false);

    /**
     * Sizes the per-kind arrays of CooldownList and CooldownsModule, so each holds one slot per
     * kind.
     */
    public static final int COUNT = values().length;

    private final String settingName;
    private final String shortLabel;
    private final String itemId;
    /**
     * The starting value of this kind's hidden toggle in CooldownsModule.
     */
    private final boolean enabledByDefault;
    /** Drawn in the dedicated disabled colour (only the shield) instead of the normal tint. */
    private final boolean disabledStyle;

    CooldownKind(String settingName, String shortLabel, String itemId, boolean enabledByDefault, boolean disabledStyle) {
        this.settingName = settingName;
        this.shortLabel = shortLabel;
        this.itemId = itemId;
        this.enabledByDefault = enabledByDefault;
        this.disabledStyle = disabledStyle;
    }

    /** The module setting's name. */
    public String settingName() {
        return settingName;
    }

    /** A short label for the cooldown. */
    public String shortLabel() {
        return shortLabel;
    }

    public String itemId() {
        return itemId;
    }

    public boolean enabledByDefault() {
        return enabledByDefault;
    }

    public boolean disabledStyle() {
        return disabledStyle;
    }
}
