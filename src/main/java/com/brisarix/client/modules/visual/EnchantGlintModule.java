/*
 * Holds the enchantment glint's strength, speed and direction settings and exposes their current
 * values, read from the settings on each call; directionSetting hands out the dial itself for
 * editing.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.AngleSetting;
import com.brisarix.client.core.settings.DoubleSetting;

/** Adjusts the vanilla enchantment glint effect on items and armor. */
public final class EnchantGlintModule extends Module {
	/**
	 * EnchantGlintBridge substitutes this value for the incoming intensity only while the module
	 * is enabled; the range 0–2 allows up to twice the default of 1.
	 */
	private final DoubleSetting strength = addSetting(new DoubleSetting("Strength", 1.0, 0.0, 2.0, 0.05));
	private final DoubleSetting speed = addSetting(new DoubleSetting("Speed", 1.0, 0.0, 4.0, 0.05));
	private final AngleSetting direction = addSetting(new AngleSetting("Direction", 10.0,
		"Drag the circular dial to set the glint angle in degrees."));

	public EnchantGlintModule() {
		super("Enchant Glint",
			"Adjust enchantment-glint strength, speed and direction on items and armor.",
			ModuleCategory.VISUAL);
		setAddedIn("1.0.49");
	}

	public double strength() { return strength.getValue(); }
	public double speed() { return speed.getValue(); }
	public double direction() { return direction.getValue(); }
	public AngleSetting directionSetting() { return direction; }
}
