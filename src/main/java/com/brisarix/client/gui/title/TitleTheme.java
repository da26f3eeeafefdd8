/*
 * Two themes, each bundling a display name, a title label, a store rarity and fifteen packed
 * colour ints for the hover outline, the figure lighting, the background gradient and the buttons.
 * Callers read the public final fields directly. current() resolves the theme from the saved
 * setting on each call rather than caching it, so a changed setting takes effect on the next read.
 */
package com.brisarix.client.gui.title;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.store.StoreRarity;

/**
 * The title-screen colour theme. The setting stores the active theme's display name, and the hover
 * accent follows the theme's store rarity.
 */
public enum TitleTheme {

    /**
     * Colour arguments follow the constructor order: the hover outline, then the three figure
     * colours, the three gradient stops and the seven button colours.
     */
    CRIMSON("Crimson", "Metaa's Domain", StoreRarity.MYTHIC,
            0xFFFF2A2A,
            0xFFC49A9C, 0xFFFFF0F0, 0xFF2A0608,
            0xFF0E0305, 0xFF2A070A, 0xFF4A0C10,
            0xB0100508, 0xD8300A12, 0xF0802030,
            0x60B0242C, 0xFFE8323C, 0xFFFF3A40, 0xFFFF8080),

    CHERRY_BLOSSOM("Cherry Blossom", "Perfect Blossom", StoreRarity.EPIC,
            0xFFFFFFFF,
            0xFFFFF6F0, 0xFFFFF0F0, 0xFFE9DCE4,
            0xFF1B2440, 0xFF4A3550, 0xFF8A5A6E,
            0xB01A1018, 0xD83A2232, 0xF0B07890,
            0x60F0C8D8, 0xFFFFC4D8, 0xFFFFB7CE, 0xFFFFFFFF);

    /**
     * current() matches on this exact string, so renaming a theme makes saved settings that hold
     * the old name fall back to Crimson.
     */
    public final String displayName;

    /** The label shown with the title. */
    public final String label;

    /** The hover accent in the store's own palette. */
    public final StoreRarity rarity;

    public final int hoverOutline;

    public final int figureLight;

    public final int figureFlash;

    public final int figureFog;

    public final int gradientTop;
    public final int gradientMid;
    public final int gradientBottom;

    public final int buttonPlate;
    public final int buttonPlateLit;
    public final int buttonPlateFlash;
    public final int buttonEdge;
    public final int buttonGlow;
    public final int buttonCore;
    public final int buttonShimmer;

    TitleTheme(String displayName, String label, StoreRarity rarity, int hoverOutline,
               int figureLight, int figureFlash, int figureFog,
               int gradientTop, int gradientMid, int gradientBottom,
               int buttonPlate, int buttonPlateLit, int buttonPlateFlash,
               int buttonEdge, int buttonGlow, int buttonCore, int buttonShimmer) {
        this.displayName = displayName;
        this.label = label;
        this.rarity = rarity;
        this.hoverOutline = hoverOutline;
        this.figureLight = figureLight;
        this.figureFlash = figureFlash;
        this.figureFog = figureFog;
        this.gradientTop = gradientTop;
        this.gradientMid = gradientMid;
        this.gradientBottom = gradientBottom;
        this.buttonPlate = buttonPlate;
        this.buttonPlateLit = buttonPlateLit;
        this.buttonPlateFlash = buttonPlateFlash;
        this.buttonEdge = buttonEdge;
        this.buttonGlow = buttonGlow;
        this.buttonCore = buttonCore;
        this.buttonShimmer = buttonShimmer;
    }

    /** The active theme. Matches by name, so an unknown value reads Crimson. */
    public static TitleTheme current() {
        // The match is case-sensitive, and a null saved value equals no name, so both fall through
        // to CRIMSON.
        String saved = Brisarix.clientSettings().titleTheme().getValue();
        for (TitleTheme theme : values()) {
            if (theme.displayName.equals(saved)) {
                return theme;
            }
        }
        return CRIMSON;
    }
}
