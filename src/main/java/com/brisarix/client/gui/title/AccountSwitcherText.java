package com.brisarix.client.gui.title;

import java.lang.reflect.Field;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Hides In-Game Account Switcher's title screen text by toggling its public {@code titleText} setting, only when
 * that mod is loaded, and puts the previous value back afterwards.
 */
final class AccountSwitcherText {
	private static Field setting;
	private static boolean looked;
	private static Boolean saved;

	private AccountSwitcherText() {
	}

	static void hide() {
		Field field = setting();
		// A non-null saved value means the text is already hidden; hiding again would overwrite
		// the saved value with false.
		if (field == null || saved != null) return;
		try {
			saved = field.getBoolean(null);
			field.setBoolean(null, false);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Dropping the field while looked stays true means the setting is never touched again
			// this session.
			setting = null;
		}
	}

	static void restore() {
		Field field = setting();
		if (field == null || saved == null) return;
		try {
			field.setBoolean(null, saved);
		} catch (ReflectiveOperationException | RuntimeException e) {
			setting = null;
		}
		// Cleared even when the write failed, so a later hide starts fresh.
		saved = null;
	}

	private static Field setting() {
		// The lookup runs once; a missing mod or field is cached as null.
		if (looked) return setting;
		looked = true;
		if (!FabricLoader.getInstance().isModLoaded("ias")) return null;
		try {
			Field field = Class.forName("ru.vidtu.ias.config.IASConfig").getField("titleText");
			// Only a primitive boolean field is kept, since it is read and written with getBoolean
			// and setBoolean.
			setting = field.getType() == boolean.class ? field : null;
		} catch (ReflectiveOperationException | LinkageError e) {
			setting = null;
		}
		return setting;
	}
}
