package com.brisarix.client.gui.theme;

import com.brisarix.client.core.ClientSettings;

import java.util.List;

/**
 * Complete palettes the Theme Workshop can apply in one click, plus the
 * matching and contrast helpers.
 *
 * <p>A {@link Preset} is a full colour set, not just an accent: it re-skins
 * every slot.</p>
 */
public final class ThemePresets {
	/** A named, complete colour set, index-parallel to {@link ThemeSlot#values()}. */
	public static final class Preset {
		private final String name;
		private final String label;
		private final int[] colors;

		/**
		 * The array is kept as passed and read by ordinal, so its order must follow the ThemeSlot
		 * declaration order. Only the length is checked, so a swapped pair still builds and paints
		 * the wrong roles.
		 */
		private Preset(final String name, final String label, final int... colors) {
			if (colors.length != ThemeSlot.COUNT) {
				throw new IllegalArgumentException(name + " needs " + ThemeSlot.COUNT + " colours");
			}

			this.name = name;
			this.label = label;
			this.colors = colors;
		}

		/** Full name of the preset. */
		public String name() {
			return this.name;
		}

		/** Short name of the preset. */
		public String label() {
			return this.label;
		}

		public int color(final ThemeSlot slot) {
			return this.colors[slot.ordinal()];
		}
	}

	/**
	 * Columns follow ThemeSlot order: four backgrounds, accent, selected, three text roles,
	 * inactive. The first three are slightly translucent through their alpha byte.
	 */
	public static final Preset CRIMSON = new Preset(
		"Brisarix Crimson", "Crimson",
		0xF20A0808, 0xF0141010, 0xF01C1616, 0xFF2A1E1E, 0xFFB0242C, 0xFFE8323C,
		0xFFEDEDED, 0xFF9A8C8C, 0xFF6E6262, 0xFF3A3232
	);
	public static final Preset MIDNIGHT = new Preset(
		"Midnight Blue", "Midnight",
		0xF2080A12, 0xF0101420, 0xF0171D2E, 0xFF222B42, 0xFF2F5FB0, 0xFF4C8CFF,
		0xFFEAEFF7, 0xFF8C9AB0, 0xFF6A768A, 0xFF2E3648
	);
	public static final Preset EMERALD = new Preset(
		"Emerald", "Emerald",
		0xF2070D0A, 0xF00E1712, 0xF0142019, 0xFF1E3226, 0xFF157A45, 0xFF34D67E,
		0xFFEAF5EE, 0xFF8CA697, 0xFF68806F, 0xFF2C3E33
	);
	public static final Preset PURPLE = new Preset(
		"Royal Purple", "Purple",
		0xF20C0812, 0xF0150F1F, 0xF01D1629, 0xFF30244A, 0xFF7B3FD0, 0xFFA66BFF,
		0xFFF0EAF7, 0xFF9E8CB8, 0xFF7A6E90, 0xFF392F4E
	);
	public static final Preset MONO = new Preset(
		"Mono", "Mono",
		0xF20A0A0A, 0xF0141414, 0xF01E1E1E, 0xFF303030, 0xFF5C5C5C, 0xFFD0D0D0,
		0xFFEDEDED, 0xFF9A9A9A, 0xFF707070, 0xFF3A3A3A
	);
	/**
	 * Order matters: if two presets ever held identical colours, matching() would return the
	 * earlier one. List.of is immutable, so all() can hand it out directly.
	 */
	private static final List<Preset> ALL = List.of(CRIMSON, MIDNIGHT, EMERALD, PURPLE, MONO);

	private ThemePresets() {
	}

	public static List<Preset> all() {
		return ALL;
	}

	/** Writes a preset's whole colour set into the settings. */
	public static void apply(final Preset preset, final ClientSettings settings) {
		for (int index = 0; index < ThemeSlot.COUNT; index++) {
			final ThemeSlot slot = ThemeSlot.at(index);
			slot.setting(settings).setValue(preset.color(slot));
		}
	}

	/** Reads the ten settings into one array, index-parallel to {@link ThemeSlot}. */
	public static void read(final ClientSettings settings, final int[] palette) {
		for (int index = 0; index < ThemeSlot.COUNT; index++) {
			palette[index] = ThemeSlot.at(index).setting(settings).getValue().intValue();
		}
	}

	/** The preset whose colours the settings currently carry exactly, or null. */
	public static Preset matching(final ClientSettings settings) {
		// The first exact match wins. Null is returned once any slot is edited away from every
		// preset.
		for (int index = 0; index < ALL.size(); index++) {
			if (isApplied(ALL.get(index), settings)) {
				return ALL.get(index);
			}
		}

		return null;
	}

	private static boolean isApplied(final Preset preset, final ClientSettings settings) {
		for (int index = 0; index < ThemeSlot.COUNT; index++) {
			final ThemeSlot slot = ThemeSlot.at(index);
			// Compares full ARGB, so an alpha-only change also breaks the match.
			if (slot.setting(settings).getValue().intValue() != preset.color(slot)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * WCAG contrast ratio between two opaque colours, in {@code [1, 21]}.
	 */
	public static double contrast(final int first, final int second) {
		// Symmetric in its arguments. Alpha is ignored. White on black gives (1 + 0.05) / (0 +
		// 0.05) = 21, and equal colours give 1.
		final double a = luminance(first);
		final double b = luminance(second);
		return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
	}

	/** WCAG relative luminance of an opaque colour, in {@code [0, 1]}. */
	private static double luminance(final int argb) {
		// The masks drop the alpha byte, so translucent colours are measured as if opaque.
		return 0.2126 * linear((argb >> 16) & 0xFF)
			+ 0.7152 * linear((argb >> 8) & 0xFF)
			+ 0.0722 * linear(argb & 0xFF);
	}

	private static double linear(final int channel) {
		final double value = channel / 255.0;
		// Channel 0 gives 0 and channel 255 gives 1. Values at or below the threshold use the
		// linear segment.
		return value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
	}
}
