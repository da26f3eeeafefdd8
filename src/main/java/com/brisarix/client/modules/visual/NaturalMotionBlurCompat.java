/*
 * Bridges Brisarix's motion blur settings to the naturalmotionblur mod through reflection, and
 * only when Fabric reports that mod as loaded. The first sync resolves the mod's config object and
 * three of its fields, recording their current values. Each sync then writes the module's enabled,
 * strength and FPS compensation values into those fields, and restore writes the recorded values
 * back. Any reflective or runtime error marks the bridge failed; after that, restore does nothing
 * and sync still returns true.
 */
package com.brisarix.client.modules.visual;

import com.brisarix.client.BrisarixClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

final class NaturalMotionBlurCompat {
	/**
	 * Evaluated once, when the class loads.
	 */
	private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("naturalmotionblur");

	private static Method getConfig;
	private static Field enabled;
	private static Field strength;
	private static Field refreshRateScaling;
	private static Object config;
	private static boolean initialized;
	private static boolean failed;

	private static boolean originalEnabled;
	private static float originalStrength;
	private static boolean originalRefreshRateScaling;

	private NaturalMotionBlurCompat() {}

	static boolean sync(MotionBlurModule module) {
		if (!LOADED) return false;
		// Returns true even when initialization failed, which keeps Brisarix's renderer off
		// whenever the mod is loaded.
		if (!initialize()) return true;
		try {
			enabled.setBoolean(config, module.isEnabled());
			strength.setFloat(config, module.strength());
			refreshRateScaling.setBoolean(config, module.fpsCompensation());
		} catch (ReflectiveOperationException | RuntimeException exception) {
			fail(exception);
		}
		return true;
	}

	static void restore() {
		if (!LOADED || !initialized || failed || config == null) return;
		try {
			enabled.setBoolean(config, originalEnabled);
			strength.setFloat(config, originalStrength);
			refreshRateScaling.setBoolean(config, originalRefreshRateScaling);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			fail(exception);
		}
	}

	private static boolean initialize() {
		// Runs at most once: initialized is set before trying, so a failure is never retried.
		if (initialized) return !failed;
		initialized = true;
		try {
			Class<?> manager = Class.forName("net.natural.motionblur.config.ConfigManager");
			// invoke with a null target works only for a static method, and getField finds public
			// fields only.
			getConfig = manager.getMethod("getConfig");
			config = getConfig.invoke(null);
			Class<?> entries = config.getClass();
			enabled = entries.getField("enabled");
			strength = entries.getField("motionBlurStrength");
			refreshRateScaling = entries.getField("refreshRateScaling");
			originalEnabled = enabled.getBoolean(config);
			originalStrength = strength.getFloat(config);
			originalRefreshRateScaling = refreshRateScaling.getBoolean(config);
			BrisarixClient.LOGGER.info(
				"Using installed Natural Motion Blur renderer through Brisarix's Motion Blur controls.");
			return true;
		} catch (ReflectiveOperationException | RuntimeException exception) {
			fail(exception);
			return false;
		}
	}

	/**
	 * Logs only the first failure; later ones just keep the flag set.
	 */
	private static void fail(Exception exception) {
		if (!failed) {
			BrisarixClient.LOGGER.error(
				"Natural Motion Blur compatibility failed; Brisarix's second renderer will remain off to prevent a crash.",
				exception);
		}
		failed = true;
	}
}
