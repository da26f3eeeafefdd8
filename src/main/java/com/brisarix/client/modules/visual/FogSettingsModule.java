/*
 * Decides whether to drop fog for the camera's current surroundings. activeAdjustment delegates to
 * the last constructed instance and returns DISABLED when there is none. adjustment also returns
 * DISABLED while the module is off; otherwise it passes the camera's submersion and the world's
 * dimension key to shouldRemove, which folds them into one Environment and returns the matching
 * toggle. Both shouldRemove overloads use only their arguments, not module state.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;

import net.minecraft.class_1937;
import net.minecraft.class_4184;
import net.minecraft.class_5321;
import net.minecraft.class_5636;
import net.minecraft.class_638;

public final class FogSettingsModule extends Module
{
	private static FogSettingsModule instance;

	private final BooleanSetting lava = addSetting(new BooleanSetting("Remove Lava Fog", false,
		"Completely removes fog only while the camera is submerged in lava."));
	private final BooleanSetting overworld = addSetting(new BooleanSetting("Remove Overworld Fog",
		false, "Completely removes environmental fog in the Overworld."));
	private final BooleanSetting nether = addSetting(new BooleanSetting("Remove Nether Fog",
		false, "Completely removes environmental fog in the Nether."));
	private final BooleanSetting end = addSetting(new BooleanSetting("Remove End Fog", false,
		"Completely removes environmental fog in the End."));

	public FogSettingsModule()
	{
		super("Fog Settings", "Remove selected fog types without changing unrelated fog.",
			ModuleCategory.VISUAL);
		setAddedIn("1.0.49");
		instance = this;
	}

	public BooleanSetting removeLavaFog()
	{
		return lava;
	}

	public BooleanSetting removeOverworldFog()
	{
		return overworld;
	}

	public BooleanSetting removeNetherFog()
	{
		return nether;
	}

	public BooleanSetting removeEndFog()
	{
		return end;
	}

	public static FogAdjustment activeAdjustment(class_4184 camera, class_638 world)
	{
		return instance == null ? FogAdjustment.DISABLED : instance.adjustment(camera, world);
	}

	public FogAdjustment adjustment(class_4184 camera, class_638 world)
	{
		if (!isEnabled())
			return FogAdjustment.DISABLED;

		// The four toggle values are read here and passed in, so the static overloads never touch
		// the settings themselves.
		return shouldRemove(camera.method_19334(), world.method_27983(),
			lava.getValue(), overworld.getValue(), nether.getValue(), end.getValue())
			? FogAdjustment.REMOVE : FogAdjustment.DISABLED;
	}

	public static boolean shouldRemove(class_5636 submersion, class_5321<class_1937> dimension,
		boolean lava, boolean overworld, boolean nether, boolean end)
	{
		// Submersion takes precedence over the dimension's atmosphere
		Environment environment = submersion == class_5636.field_27885 ? Environment.LAVA
			: submersion == class_5636.field_27886 ? Environment.WATER
			: submersion == class_5636.field_27887 ? Environment.POWDER_SNOW
			: dimension.equals(class_1937.field_25181) ? Environment.END_ATMOSPHERE
			: dimension.equals(class_1937.field_25180) ? Environment.NETHER_ATMOSPHERE
			: Environment.OVERWORLD_ATMOSPHERE;
		// Any dimension matching neither checked key falls through to OVERWORLD_ATMOSPHERE and so
		// follows the overworld toggle.
		return shouldRemove(environment, lava, overworld, nether, end);
	}

	public enum Environment
	{
		LAVA, WATER, POWDER_SNOW, OVERWORLD_ATMOSPHERE, NETHER_ATMOSPHERE, END_ATMOSPHERE
	}

	public static boolean shouldRemove(Environment environment, boolean lava, boolean overworld,
		boolean nether, boolean end)
	{
		// The switch covers every constant, so adding an Environment value without a case stops it
		// compiling.
		return switch (environment)
		{
			case LAVA -> lava;
			// Water and powder snow fog is never removed; no toggle controls it.
			case WATER, POWDER_SNOW -> false;
			case OVERWORLD_ATMOSPHERE -> overworld;
			case NETHER_ATMOSPHERE -> nether;
			case END_ATMOSPHERE -> end;
		};
	}

	/**
	 * Being a record, any instance with the same flag equals the matching shared constant.
	 */
	public record FogAdjustment(boolean remove)
	{
		public static final FogAdjustment DISABLED = new FogAdjustment(false);
		public static final FogAdjustment REMOVE = new FogAdjustment(true);
	}
}
