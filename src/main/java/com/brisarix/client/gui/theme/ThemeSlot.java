/*
 * Ten colour roles, each carrying a group, a display label and a description, and each mapped by
 * setting to one ClientSettings accessor. Declaration order is the index used throughout: ordinal,
 * at and COUNT define the layout of palette arrays, so reordering or inserting a constant shifts
 * every index-parallel array, including the preset colour lists and the preview's buffer.
 */
package com.brisarix.client.gui.theme;

import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.settings.ColorSetting;

/**
 * The semantic roles the Theme Workshop paints, in the order it groups them.
 *
 * <p>Every role maps to a colour setting.</p>
 */
public enum ThemeSlot {
	BACKGROUND(Group.BACKGROUNDS, "Background", "The menu backdrop behind every panel."),
	PANEL(Group.BACKGROUNDS, "Panel", "Panels, previews and idle buttons."),
	RAISED(Group.BACKGROUNDS, "Raised", "Raised panels: cards, tiles and the settings page."),
	BORDER(Group.BACKGROUNDS, "Border", "Outlines and dividers."),
	ACCENT(Group.ACCENTS, "Accent", "Filled controls: main buttons, selected tabs, slider fill."),
	SELECTED(Group.ACCENTS, "Selected", "Highlights: hover outlines, selection bars and switches."),
	PRIMARY(Group.TEXT, "Primary", "Titles and the text you read most."),
	SECONDARY(Group.TEXT, "Secondary", "Labels and values."),
	MUTED(Group.TEXT, "Muted", "Hints and disabled text."),
	INACTIVE(Group.STATES, "Inactive", "Switches and buttons that are off.");

	/**
	 * values() returns a fresh array on each call; caching it once lets at() index without
	 * allocating, and at() throws ArrayIndexOutOfBoundsException outside 0 to COUNT - 1.
	 */
	private static final ThemeSlot[] SLOTS = values();
	public static final int COUNT = SLOTS.length;

	private final Group group;
	private final String label;
	private final String description;

	ThemeSlot(final Group group, final String label, final String description) {
		this.group = group;
		this.label = label;
		this.description = description;
	}

	public static ThemeSlot at(final int index) {
		return SLOTS[index];
	}

	/** The group this slot is listed under. */
	public Group group() {
		return this.group;
	}

	public String label() {
		return this.label;
	}

	/** What the slot changes. */
	public String description() {
		return this.description;
	}

	/** The colour setting this slot writes to. */
	public ColorSetting setting(final ClientSettings settings) {
		// A switch expression over the enum with no default, so adding a constant without a case
		// here fails to compile; SELECTED writes to uiBrightAccent.
		return switch (this) {
			case BACKGROUND -> settings.uiBackground();
			case PANEL -> settings.uiPanel();
			case RAISED -> settings.uiRaisedPanel();
			case BORDER -> settings.uiBorder();
			case ACCENT -> settings.uiAccent();
			case SELECTED -> settings.uiBrightAccent();
			case PRIMARY -> settings.uiPrimaryText();
			case SECONDARY -> settings.uiSecondaryText();
			case MUTED -> settings.uiMutedText();
			case INACTIVE -> settings.uiInactive();
		};
	}

	/** The sections the workshop lists its roles under. */
	public enum Group {
		/**
		 * title() returns these strings as written, independent of name(), so renaming a constant
		 * does not change the section text.
		 */
		BACKGROUNDS("BACKGROUNDS"),
		ACCENTS("ACCENTS"),
		TEXT("TEXT"),
		STATES("STATES");

		private final String title;

		Group(final String title) {
			this.title = title;
		}

		public String title() {
			return this.title;
		}
	}
}
