package com.brisarix.client.modules.visual;

import com.brisarix.client.core.Brisarix;

/**
 * Single read point for the enchantment glint intensity: the Enchant Glint
 * module's {@code Strength} while it is enabled, the given value otherwise.
 */
public final class EnchantGlintBridge
{
	/**
	 * Cached after the first successful lookup. While the lookup finds nothing, it is retried on
	 * every call.
	 */
	private static EnchantGlintModule module;

	private EnchantGlintBridge()
	{
	}

	public static EnchantGlintModule active()
	{
		if (module == null)
			module = Brisarix.modules().getModule("Enchant Glint")
				.filter(EnchantGlintModule.class::isInstance)
				.map(EnchantGlintModule.class::cast)
				.orElse(null);
		// Returns null while the module is disabled, even though it stays cached.
		return module != null && module.isEnabled() ? module : null;
	}

	/**
	 * The intensity to use: our {@code Strength} while {@code Enchant Glint} is
	 * on, the given value — untouched — otherwise.
	 */
	public static double strength(double current)
	{
		EnchantGlintModule m = active();
		if (m == null)
			return current;
		return m.strength();
	}
}
