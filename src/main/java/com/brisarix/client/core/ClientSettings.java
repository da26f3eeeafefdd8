/*
 * Gathers the client-wide preferences as Setting objects created with each instance, exposes them
 * through accessors, and lists them through getSettings. Most are plain values with a name,
 * default and description; the title theme and low-end mode options override displayValue to show
 * friendlier labels, and the low-end label also reads the hidden lowEndDetected flag. Kingdom
 * badge eligibility lives in a volatile flag set by setKingdomBadgeEligibility, which also forces
 * the hide-badge value and decides whether getSettings lists that option. Performance settings
 * come from a separate object and are appended to the list.
 */
package com.brisarix.client.core;

import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.modules.render.PerformanceSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared Brisarix Client-wide preferences.
 */
public final class ClientSettings {
    /**
     * Boolean settings take a display name, a default and a description; this one and combat
     * responsiveness both start off.
     */
    private final BooleanSetting consumableResponsiveness = new BooleanSetting(
            "Consumable Responsiveness",
            false,
            "Controls Brisarix Client's global consumable input behavior.");
    /**
     * Off by default; the delay it applies is held in shieldOptimizationDelay, which getSettings
     * lists right after it.
     */
    private final BooleanSetting shieldOptimization = new BooleanSetting(
            "Shield Optimization",
            false,
            "Delay only the local first-person shield raise visually; vanilla input and server behavior are unchanged. Network latency may still vary.");
    /**
     * The arguments after the name are default, minimum, maximum and step, the same order
     * menuScaleLevel uses for its 0 to 6 whole steps: here it starts at 40 ms and moves from 0 to
     * 100 in 1 ms steps.
     */
    private final DoubleSetting shieldOptimizationDelay = new DoubleSetting(
            "Shield Optimization Delay (ms)", 40.0, 0.0, 100.0, 1.0);
    private final BooleanSetting branding = new BooleanSetting(
            "Branding",
            true,
            "Display Brisarix Client branding where supported.");
    private final BooleanSetting combatResponsiveness = new BooleanSetting(
            "Combat Responsiveness",
            false,
            "Global client-side combat/input responsiveness preference.");
    /**
     * Starts at the top of its 0 to 1 range and moves in 0.01 steps, giving 101 positions.
     */
    private final DoubleSetting menuMusicVolume = new DoubleSetting(
            "Menu Music Volume", 1.0, 0.0, 1.0, 0.01);
    /**
     * Menu scale level, from 0 to 6 in whole steps.
     */
    private final DoubleSetting menuScaleLevel = new DoubleSetting(
            "Menu Scale Level", 0.0, 0.0, 6.0, 1.0);
    /**
     * Whose Brisarix cosmetics are drawn in the world. "Only Mine" hides every
     * other player's cape/hat/shield on your screen, which helps FPS with a
     * crowd of cosmetics in view; "Nobody" hides yours too. The Store preview,
     * wardrobe preview and pause menu preview always show, whatever this says.
     */
    private final OptionSetting showCosmetics = new OptionSetting(
            "Show Cosmetics",
            new String[]{ "Everyone", "Only Mine", "Nobody" },
            "Everyone",
            "Whose Brisarix capes, hats and Store shields are drawn in the world. Only Mine skips everyone else's, which helps FPS around many players wearing them; Nobody skips yours too. The Store, wardrobe and pause menu previews always show.");
    private final BooleanSetting showClientBadges = new BooleanSetting(
            "Show Client Badges",
            true,
            "Display known Brisarix Client badges in the player list and player nametags.");
    /**
     * Left out of getSettings' fixed list: it is appended only while kingdomBadgeEligible is true,
     * and setKingdomBadgeEligibility overwrites its value every time it runs, so a choice made
     * here lasts only until the next such call.
     */
    private final BooleanSetting hideKingdomBadgeFromOthers = new BooleanSetting(
            "Hide My Kingdom Badge From Others",
            false,
            "Eligible Kingdom players can hide only their remote Kingdom badge while keeping client presence active.");
    private final BooleanSetting showOwnBadgeInSingleplayer = new BooleanSetting(
            "Show My Badge In Singleplayer",
            false,
            "Shows your own Brisarix badge in singleplayer worlds. Looks up only your own badge.");
    /** Opt out of our leaderboards. Your cosmetics stay yours either way. */
    private final BooleanSetting hideFromLeaderboards = new BooleanSetting(
            "Hide Me From Leaderboards",
            false,
            "Keeps your name off the website leaderboards. Your cosmetics stay yours either way.");
    /**
     * Whether Brisarix's updater downloads updates in the background, to be
     * installed at quit. Off stops update checks and cancels a downloaded one.
     */
    private final BooleanSetting automaticUpdates = new BooleanSetting(
            "Automatic Updates",
            true,
            "Download Brisarix's Client updates in the background; they install when you quit. Off stops update checks and cancels a downloaded update.");
    /**
     * Colours are 0xAARRGGBB ints; the background, panel and raised panel defaults use alpha bytes
     * F2 and F0, so they are slightly see-through, while the other UI colours use FF and are
     * opaque.
     */
    private final ColorSetting uiBackground = new ColorSetting("UI Background Color", 0xF20A0808);
    private final ColorSetting uiPanel = new ColorSetting("UI Panel Color", 0xF0141010);
    private final ColorSetting uiRaisedPanel = new ColorSetting("UI Raised Panel Color", 0xF01C1616);
    private final ColorSetting uiBorder = new ColorSetting("UI Border / Outline Color", 0xFF2A1E1E);
    private final ColorSetting uiAccent = new ColorSetting("UI Accent Color", 0xFFB0242C);
    private final ColorSetting uiBrightAccent = new ColorSetting("UI Selected / Bright Accent Color", 0xFFE8323C);
    private final ColorSetting uiPrimaryText = new ColorSetting("UI Primary Text Color", 0xFFEDEDED);
    private final ColorSetting uiSecondaryText = new ColorSetting("UI Secondary Text Color", 0xFF9A8C8C);
    private final ColorSetting uiMutedText = new ColorSetting("UI Muted Text Color", 0xFF6E6262);
    private final ColorSetting uiInactive = new ColorSetting("UI Inactive Color", 0xFF3A3232);
    /** Boot the cinematic intro at game start instead of the menu. Restart to apply. */
    private final BooleanSetting cinematicIntro = new BooleanSetting(
            "Cinematic Intro",
            false,
            "Play the cinematic intro on the title screen as the game starts. Off opens straight to the menu. Takes effect after a restart.");
    /** Brisarix's animated main menu. Off = Minecraft's own title screen. */
    private final BooleanSetting animatedTitleScreen = new BooleanSetting(
            "Animated Title Screen",
            true,
            "Brisarix's animated main menu. Off shows Minecraft's own title screen.");
    /** The animated title screen's scenery: Metaa's Domain, or Perfect Blossom. */
    private final OptionSetting titleTheme = new OptionSetting(
            "Title Theme",
            new String[]{ "Crimson", "Cherry Blossom" },
            "Crimson",
            "The animated title screen's scenery: Metaa's Domain, a red storm, or Perfect Blossom, a sunny cherry grove. Shows the next time the title screen opens.") {
        // Changes only the label: the stored value stays "Crimson" or "Cherry Blossom", and any
        // other string is shown unchanged.
        @Override
        public String displayValue(String option) {
            return switch (option) {
                case "Crimson" -> "Metaa's Domain";
                case "Cherry Blossom" -> "Perfect Blossom";
                default -> option;
            };
        }
    };
    /**
     * A lighter animated title screen for weak PCs: a plain backdrop behind the
     * menu instead of the scenery shaders. Auto turns it on by itself when the
     * scenery can't hold 50 FPS.
     */
    private final OptionSetting lowEndMode = new OptionSetting(
            "Low-End Mode",
            new String[]{ "Auto", "On", "Off" },
            "Auto",
            "A simpler animated title screen (a plain backdrop, no scenery shaders) for PCs that can't run it smoothly. "
                    + "Auto turns it on by itself if the scenery can't hold 50 FPS.") {
        @Override
        public String displayValue(String option) {
            // The label is worked out at display time from lowEndDetected, so "Auto" with
            // lowEndDetected true shows "Auto (On)", "Auto" with it false shows "Auto", and "On"
            // or "Off" show as they are.
            return option.equals("Auto") && ClientSettings.this.lowEndDetected.getValue()
                    ? "Auto (On)" : option;
        }
    };
    /**
     * Set once Auto found the title scenery too heavy for this PC.
     */
    private final BooleanSetting lowEndDetected = (BooleanSetting) new BooleanSetting(
            "Low-End Detected",
            false,
            "Set once Auto found the title scenery too heavy for this PC.")
            .setHidden(true);
    /**
     * The cast is needed because setHidden's declared return type is not BooleanSetting; hidden
     * settings such as this one, lowEndDetected and favouriteModules are still part of
     * getSettings' list.
     */
    private final BooleanSetting pauseMenuPreview = (BooleanSetting) new BooleanSetting(
            "Pause Menu Preview",
            true,
            "Show your cosmetics on a player preview in the pause menu.")
            .setHidden(true);
    /** Favourited Modules, kept as a comma-separated list of their names. */
    private final StringSetting favouriteModules = (StringSetting) new StringSetting(
            "Favourite Modules",
            "",
            "Comma-separated names of the modules marked as favourites.")
            .setHidden(true);
    /** Performance settings, listed along with the client settings. */
    private final PerformanceSettings performance = new PerformanceSettings();
    /**
     * Written by setKingdomBadgeEligibility and read by isKingdomBadgeEligible and getSettings;
     * volatile makes a write from one thread visible to reads on another. It starts false, so the
     * hide option stays unlisted until eligibility is granted.
     */
    private volatile boolean kingdomBadgeEligible;

    public BooleanSetting consumableResponsiveness() {
        return consumableResponsiveness;
    }

    public BooleanSetting shieldOptimization() {
        return shieldOptimization;
    }

    public DoubleSetting shieldOptimizationDelay() {
        return shieldOptimizationDelay;
    }

    public BooleanSetting branding() {
        return branding;
    }

    public BooleanSetting combatResponsiveness() {
        return combatResponsiveness;
    }

    public DoubleSetting menuScaleLevel() {
        return menuScaleLevel;
    }

    public OptionSetting showCosmetics() {
        return showCosmetics;
    }

    /**
     * Whether cosmetics are drawn for a player under the Show Cosmetics
     * setting; {@code local} is true for your own player.
     */
    public boolean showsCosmeticsOn(boolean local) {
        // Any value other than the two matched below, including a null one since the constants are
        // on the left of equals, hides cosmetics.
        String shown = showCosmetics.getValue();
        // "Everyone" gives true for all players, "Only Mine" gives true only when local is true,
        // and "Nobody" gives false for all.
        return "Everyone".equals(shown) || (local && "Only Mine".equals(shown));
    }

    public BooleanSetting showClientBadges() {
        return showClientBadges;
    }

    public BooleanSetting hideKingdomBadgeFromOthers() {
        return hideKingdomBadgeFromOthers;
    }

    public BooleanSetting showOwnBadgeInSingleplayer() {
        return showOwnBadgeInSingleplayer;
    }

    public BooleanSetting hideFromLeaderboards() {
        return hideFromLeaderboards;
    }

    public BooleanSetting automaticUpdates() {
        return automaticUpdates;
    }

    public ColorSetting uiBackground() {
        return uiBackground;
    }

    public ColorSetting uiPanel() {
        return uiPanel;
    }

    public ColorSetting uiRaisedPanel() {
        return uiRaisedPanel;
    }

    public ColorSetting uiBorder() {
        return uiBorder;
    }

    public ColorSetting uiAccent() {
        return uiAccent;
    }

    public ColorSetting uiBrightAccent() {
        return uiBrightAccent;
    }

    public ColorSetting uiPrimaryText() {
        return uiPrimaryText;
    }

    public ColorSetting uiSecondaryText() {
        return uiSecondaryText;
    }

    public ColorSetting uiMutedText() {
        return uiMutedText;
    }

    public ColorSetting uiInactive() {
        return uiInactive;
    }

    public BooleanSetting pauseMenuPreview() {
        return pauseMenuPreview;
    }

    public BooleanSetting animatedTitleScreen() {
        return animatedTitleScreen;
    }

    public BooleanSetting cinematicIntro() {
        return cinematicIntro;
    }

    public DoubleSetting menuMusicVolume() {
        return menuMusicVolume;
    }

    public OptionSetting titleTheme() {
        return titleTheme;
    }

    public OptionSetting lowEndMode() {
        return lowEndMode;
    }

    public BooleanSetting lowEndDetected() {
        return lowEndDetected;
    }

    public StringSetting favouriteModules() {
        return favouriteModules;
    }

    public PerformanceSettings performance() {
        return performance;
    }

    public boolean isKingdomBadgeEligible() {
        return kingdomBadgeEligible;
    }

    public void setKingdomBadgeEligibility(boolean eligible, boolean remotelyHidden) {
        kingdomBadgeEligible = eligible;
        // The hide value becomes eligible && remotelyHidden, so eligible false with remotelyHidden
        // true stores false: a player who is not eligible never keeps the badge hidden, whatever
        // was chosen before.
        hideKingdomBadgeFromOthers.setValue(eligible && remotelyHidden);
    }

    public List<Setting<?>> getSettings() {
        // Copied into an ArrayList because List.of is fixed-size and the performance settings and
        // the conditional Kingdom option still have to be appended.
        List<Setting<?>> base = new ArrayList<>(List.of(consumableResponsiveness, shieldOptimization, shieldOptimizationDelay,
                branding, combatResponsiveness,
                menuScaleLevel, showCosmetics,
                showClientBadges, showOwnBadgeInSingleplayer,
                hideFromLeaderboards, automaticUpdates,
                uiBackground, uiPanel, uiRaisedPanel, uiBorder,
                uiAccent, uiBrightAccent, uiPrimaryText, uiSecondaryText,
                uiMutedText, uiInactive, animatedTitleScreen, cinematicIntro,
                titleTheme, lowEndMode, lowEndDetected,
                menuMusicVolume, pauseMenuPreview,
                favouriteModules));
        // Performance settings follow every client setting, in the order PerformanceSettings
        // returns them.
        base.addAll(performance.getSettings());
        // Checked on every call, so the list reflects eligibility as of this moment and the
        // Kingdom option, when present, is always last.
        if (kingdomBadgeEligible) {
            base.add(hideKingdomBadgeFromOthers);
        }
        // Returns a fresh unmodifiable copy, so callers can't add or remove settings through it;
        // each call builds a new list.
        return List.copyOf(base);
    }
}
