/*
 * Menu categories, each with the label it shows; the sidebar takes them in declaration order, so
 * moving a constant moves its place in the sidebar.
 */
package com.brisarix.client.core.module;

/**
 * The menu's module categories, listed in the sidebar in declaration order.
 */
public enum ModuleCategory {
    HUD("HUD"),
    COMBAT("Combat"),
    VISUAL("Visual"),
    UTILITY("Utility"),
    WORLD("World"),
    AUDIO("Audio");

    private final String displayName;

    ModuleCategory(String displayName) {
        this.displayName = displayName;
    }

    /** Upper-cased for the sidebar label; lower-cased it names the category's icon. */
    public String getDisplayName() {
        return displayName;
    }
}
