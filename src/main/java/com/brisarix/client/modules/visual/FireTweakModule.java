/*
 * Holds the first-person fire overlay's opacity and height and turns them into values for
 * rendering. The static active methods read the most recently constructed instance and return
 * vanilla values, opacity 1 and offset 0, until one exists. Settings apply while the module is
 * enabled or being previewed. Fire Height maps linearly from 0–1 to a vertical offset of -0.75 to
 * 0.
 */
package com.brisarix.client.modules.visual;

import com.google.gson.JsonObject;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.gui.TweakPreviewScreen;

public final class FireTweakModule extends Module
{
	private static final String LEGACY_HEIGHT_NAME = "Fire Height / Vertical Position";

	// Vertical offset reached at a Fire Height of 0; a Fire Height of 1 means no offset.
	private static final double MIN_VERTICAL_OFFSET = -0.75;

	private static FireTweakModule instance;

	private final DoubleSetting opacity = addSetting(new DoubleSetting("Fire Opacity", 1.0,
		0.0, 1.0, 0.05, "Controls only the local first-person fire overlay."));

	private final DoubleSetting fireHeight = addSetting(new DoubleSetting("Fire Height",
		1.0, 0.0, 1.0, 0.05, "1.0 is vanilla height; lower values move the overlay down."));

	public FireTweakModule()
	{
		super("Fire Tweak", "Adjust the local first-person fire overlay.", ModuleCategory.VISUAL);
		setAddedIn("1.0.49");
		// The last constructed instance becomes the one the static methods read.
		instance = this;
	}

	private boolean applies()
	{
		return isEnabled() || TweakPreviewScreen.isPreviewing(this);
	}

	public float opacity()
	{
		return applies() ? opacity.getValue().floatValue() : 1.0F;
	}

	public float verticalPosition()
	{
		return applies() ? displayHeightToOffset(fireHeight.getValue()) : 0.0F;
	}

	public DoubleSetting getOpacitySetting()
	{
		return opacity;
	}

	public DoubleSetting getFireHeightSetting()
	{
		return fireHeight;
	}

	public static float displayHeightToOffset(double displayHeight)
	{
		double clamped = Math.max(0.0, Math.min(1.0, displayHeight));
		// Example: a height of 0.5 gives -0.75 + 0.5 × 0.75 = -0.375.
		return (float) (MIN_VERTICAL_OFFSET + (clamped * (0.0 - MIN_VERTICAL_OFFSET)));
	}

	public static double legacyHeightToDisplay(double legacyHeight)
	{
		// Inverse of displayHeightToOffset: an offset of -0.375 gives (-0.375 + 0.75) / 0.75 =
		// 0.5; any offset above 0 clamps to 1.
		return Math.max(0.0, Math.min(1.0, (legacyHeight - MIN_VERTICAL_OFFSET)
			/ (0.0 - MIN_VERTICAL_OFFSET)));
	}

	public void applySettingConfig(JsonObject settings)
	{
		if (settings.has(opacity.getName()))
			opacity.fromJson(settings.get(opacity.getName()));

		// A saved Fire Height wins; the legacy key is only read when it is absent.
		if (settings.has(fireHeight.getName()))
			fireHeight.fromJson(settings.get(fireHeight.getName()));
		// The legacy setting stored a vertical offset; convert it to a display height.
		else if (settings.has(LEGACY_HEIGHT_NAME))
			fireHeight.setValue(legacyHeightToDisplay(settings.get(LEGACY_HEIGHT_NAME).getAsDouble()));
	}

	public static float activeOpacity()
	{
		return instance == null ? 1.0F : instance.opacity();
	}

	public static float activeVerticalPosition()
	{
		return instance == null ? 0.0F : instance.verticalPosition();
	}
}
