package com.brisarix.client.gui.settings;

/**
 * Pure label geometry: text, description and position of one setting label.
 * Null text becomes empty and the width never drops below 40.
 */
public record LabelRow(String name, String description, int x, int y, int maxWidth) {
    /** Height of one label line. */
    public static final int HEIGHT = 10;

    /**
     * maxWidth is floored at 40, and null strings become "", so readers of the record never see
     * null text.
     */
    public LabelRow {
        maxWidth = Math.max(40, maxWidth);
        name = name == null ? "" : name;
        description = description == null ? "" : description;
    }
}
