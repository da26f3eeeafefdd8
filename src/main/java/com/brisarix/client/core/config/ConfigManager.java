/*
 * Persists the client's state as JSON in three files in the Fabric config directory: modules,
 * keybinds and HUD layout in one file, client-wide settings in a second, and custom-text instances
 * in a third. Each save builds a Gson tree from the live objects and writes it whole; each load
 * reads the file back, applies only the keys it finds and leaves the current values as defaults
 * for the rest. Loading also upgrades older layouts: scoreboard visibility from configs before
 * version 2, a one-time crosshair shape adoption, and placing the split-off mouse keystrokes row.
 * Read and parse errors are logged and never thrown to the caller.
 */
package com.brisarix.client.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.module.ModuleManager;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.CustomTextInstance;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.HudLayout;
import com.brisarix.client.hud.HudManager;
import com.brisarix.client.hud.ScoreboardHudElement;
import com.brisarix.client.modules.audio.CustomSoundsModule;
import com.brisarix.client.modules.hud.ArmorHudModule;
import com.brisarix.client.modules.hud.TotemPopCounterModule;
import com.brisarix.client.modules.visual.CrosshairsModule;
import com.brisarix.client.modules.visual.CustomTextModule;
import com.brisarix.client.modules.visual.FireTweakModule;
import com.brisarix.client.modules.visual.ScoreboardToggleModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

public final class ConfigManager {
	private static final String FILE_NAME = "brisarix-client.json";
	/**
	 * Marker key that save always writes as true; load treats its absence as a config written
	 * before crosshair shapes existed.
	 */
	private static final String CROSSHAIR_SHAPES = "crosshairMinecraftShape";
	private static final String CLIENT_SETTINGS_FILE_NAME = "brisarix-client-settings.json";

	private static final String CUSTOM_TEXT_FILE_NAME = "brisarix-client-customtext.json";

	/**
	 * Pretty printing only affects the file layout; loading uses JsonParser and does not depend on
	 * it.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The config directory is resolved once when the manager is constructed, so all three paths
	 * share it.
	 */
	private final Path configPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
	private final Path clientSettingsPath = FabricLoader.getInstance().getConfigDir().resolve(CLIENT_SETTINGS_FILE_NAME);
	private final Path customTextPath = FabricLoader.getInstance().getConfigDir().resolve(CUSTOM_TEXT_FILE_NAME);

	public void save(ModuleManager moduleManager, KeybindManager keybindManager, HudManager hudManager) {
		JsonObject root = new JsonObject();
		// Version 2 tells load not to run the legacy scoreboard migration on this file again.
		root.addProperty("configVersion", 2);
		root.addProperty("menuKey", keybindManager.getMenuKey());
		root.addProperty(CROSSHAIR_SHAPES, true);

		JsonObject modulesObj = new JsonObject();
		// Entries are keyed by module name, so two modules sharing a name would leave only the
		// last one in the file.
		for (Module module : moduleManager.getModules()) {
			JsonObject moduleObj = new JsonObject();
			moduleObj.addProperty("enabled", module.isEnabled());
			moduleObj.addProperty("keybind", keybindManager.getBinding(module));

			JsonObject settingsObj = new JsonObject();
			// Each setting is stored under its display name, which is the key applySetting looks
			// up on load.
			for (Setting<?> setting : module.getSettings()) {
				settingsObj.add(setting.getName(), setting.toJson());
			}
			moduleObj.add("settings", settingsObj);

			if (module instanceof ArmorHudModule armor) {
				armor.applySettingConfig(settingsObj);
			} else if (module instanceof CustomSoundsModule customSounds) {
				customSounds.writeExtraConfig(moduleObj);
			}

			modulesObj.add(module.getName(), moduleObj);
		}
		root.add("modules", modulesObj);

		JsonObject hudObj = new JsonObject();
		for (HudElement element : hudManager.getElements()) {
			JsonObject elementObj = new JsonObject();
			elementObj.addProperty("x", element.getNormalizedX());
			elementObj.addProperty("y", element.getNormalizedY());
			elementObj.addProperty("scale", element.getScale());
			if (element instanceof ScoreboardHudElement scoreboard) {
				elementObj.addProperty("vanillaAnchored", scoreboard.isVanillaAnchored());
			}
			// Elements are keyed by id, which applyHud and migrateLegacyKeystrokesPosition match
			// on when loading.
			hudObj.add(element.getId(), elementObj);
		}
		root.add("hud", hudObj);

		try {
			Files.createDirectories(configPath.getParent());
			// The tree is written in one call that replaces any existing file; an IOException is
			// only logged, so the caller cannot tell the save failed.
			Files.writeString(configPath, gson.toJson(root));
		} catch (IOException e) {
			BrisarixClient.LOGGER.error("Failed to save config to {}", configPath, e);
		}
	}

	public void load(ModuleManager moduleManager, KeybindManager keybindManager, HudManager hudManager) {
		// With no file yet, every module, keybind and HUD element keeps the value it already has.
		if (!Files.exists(configPath)) {
			return;
		}

		// Malformed JSON or a root that is not an object throws inside this block; anything
		// applied before the throw stays applied and the rest keeps its defaults.
		try {
			String json = Files.readString(configPath);
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();

			if (root.has("menuKey")) {
				keybindManager.setMenuKey(root.get("menuKey").getAsInt());
			}

			if (root.has("modules")) {
				JsonObject modulesObj = root.getAsJsonObject("modules");
				for (Module module : moduleManager.getModules()) {
					if (!modulesObj.has(module.getName())) {
						continue;
					}
					JsonObject moduleObj = modulesObj.getAsJsonObject(module.getName());
					// A file with no configVersion, or one below 2, counts as legacy, which only
					// changes how ScoreboardToggleModule's enabled flag is read.
					boolean legacyScoreboard = !root.has("configVersion")
							|| root.get("configVersion").getAsInt() < 2;
					applyModuleConfig(module, moduleObj, keybindManager, legacyScoreboard);
				}
			}

			// Runs only for files saved before the marker existed; the next save writes the
			// marker, so this happens at most once per upgraded config.
			if (!root.has(CROSSHAIR_SHAPES)) {
				for (Module module : moduleManager.getModules()) {
					if (module instanceof CrosshairsModule crosshairs) {
						crosshairs.adoptMinecraftShapeIfUntouched();
					}
				}
			}

			if (root.has("hud")) {
				JsonObject hudObj = root.getAsJsonObject("hud");
				// HUD positions are applied first, so the keystrokes migration below measures the
				// keyboard at its restored position and scale.
				applyHud(hudObj, hudManager.getElements());
				migrateLegacyKeystrokesPosition(hudObj, hudManager);
			}
		} catch (IOException | RuntimeException e) {
			BrisarixClient.LOGGER.error("Failed to load config from {}, falling back to defaults", configPath, e);
		}
	}

	/** Applies saved HUD layout entries. */
	public static void applyHud(JsonObject hudObj, List<HudElement> elements) {
		for (HudElement element : elements) {
			// Ids that are missing or not JSON objects are skipped, leaving that element exactly
			// as it was.
			if (!hudObj.has(element.getId()) || !hudObj.get(element.getId()).isJsonObject()) {
				continue;
			}
			JsonObject elementObj = hudObj.getAsJsonObject(element.getId());
			// A missing coordinate falls back to the element's current value, so {"x":0.5} moves
			// only horizontally and keeps y.
			double x = elementObj.has("x") ? elementObj.get("x").getAsDouble() : element.getNormalizedX();
			double y = elementObj.has("y") ? elementObj.get("y").getAsDouble() : element.getNormalizedY();
			element.setNormalizedPosition(x, y);
			if (elementObj.has("scale")) {
				element.setScale(elementObj.get("scale").getAsDouble());
			}
			if (element instanceof ScoreboardHudElement scoreboard) {
				// A missing vanillaAnchored key sets the flag to false instead of keeping the
				// current value.
				scoreboard.setVanillaAnchored(elementObj.has("vanillaAnchored")
						&& elementObj.get("vanillaAnchored").getAsBoolean());
			}
		}
	}

	/**
	 * Puts the mouse keystrokes element directly under the keyboard element, working in pixels and
	 * converting back to normalized coordinates.
	 */
	private void migrateLegacyKeystrokesPosition(JsonObject hudObj, HudManager hudManager) {
		// Only migrate when upgrading from a config that predates the split.
		if (!hudObj.has("keystrokes") || hudObj.has("keystrokes_mouse")) {
			return;
		}
		HudElement keyboard = hudManager.getElement("keystrokes").orElse(null);
		HudElement mouse = hudManager.getElement("keystrokes_mouse").orElse(null);
		// Both elements must be registered; otherwise the saved layout is left as applyHud set it.
		if (keyboard == null || mouse == null) {
			return;
		}
		class_310 client = class_310.method_1551();

		// WYSIWYG stack: mouse row directly beneath the keyboard grid, left-aligned, 2px gap.
		mouse.setScale(keyboard.getScale());
		int keyboardX = HudLayout.pixelX(keyboard, client);
		int keyboardY = HudLayout.pixelY(keyboard, client);
		int mouseWidth = HudLayout.scaledWidth(mouse, client);
		int mouseHeight = HudLayout.scaledHeight(mouse, client);
		int mouseX = keyboardX;
		// Example: a keyboard at pixel y 10 with a scaled height of 40 puts the mouse row at y 52,
		// the extra 2 being the gap.
		int mouseY = keyboardY + HudLayout.scaledHeight(keyboard, client) + 2;
		// normalizeX and normalizeY take the element's scaled size along with its pixel position,
		// so the width and height measured above feed this conversion.
		mouse.setNormalizedPosition(HudLayout.normalizeX(mouseX, mouseWidth, client), HudLayout.normalizeY(mouseY, mouseHeight, client));
	}

	/** Saves the client-wide settings to disk. */
	public void saveClientSettings(ClientSettings clientSettings) {
		try {
			Files.createDirectories(clientSettingsPath.getParent());
			Files.writeString(clientSettingsPath, gson.toJson(clientSettingsJson(clientSettings)));
		} catch (IOException e) {
			BrisarixClient.LOGGER.error("Failed to save client settings to {}", clientSettingsPath, e);
		}
	}

	/**
	 * A missing file leaves every client setting at its current value; a bad file is logged and
	 * the current values stay in place.
	 */
	public void loadClientSettings(ClientSettings clientSettings) {
		if (!Files.exists(clientSettingsPath)) {
			return;
		}
		try {
			String json = Files.readString(clientSettingsPath);
			applyClientSettings(clientSettings, JsonParser.parseString(json).getAsJsonObject());
		} catch (IOException | RuntimeException e) {
			BrisarixClient.LOGGER.error("Failed to load client settings from {}, falling back to defaults", clientSettingsPath, e);
		}
	}

	/** Serializes client settings for persistence. */
	public static JsonObject clientSettingsJson(ClientSettings clientSettings) {
		JsonObject root = new JsonObject();
		// Setting names are the JSON keys, matching what applySetting looks up.
		for (Setting<?> setting : clientSettings.getSettings()) {
			root.add(setting.getName(), setting.toJson());
		}
		return root;
	}

	/** Applies persisted client settings, keeping defaults for anything missing or invalid. */
	public static void applyClientSettings(ClientSettings clientSettings, JsonObject root) {
		// Each setting is applied on its own, so one invalid value does not stop the others.
		for (Setting<?> setting : clientSettings.getSettings()) {
			applySetting(setting, root);
		}
	}

	private static void applySetting(Setting<?> setting, JsonObject root) {
		if (!root.has(setting.getName())) {
			return;
		}
		// A value fromJson rejects is logged as a warning and skipped, leaving that setting
		// unchanged.
		try {
			setting.fromJson(root.get(setting.getName()));
		} catch (RuntimeException e) {
			BrisarixClient.LOGGER.warn("Ignoring saved value of '{}': {}", setting.getName(), e.toString());
		}
	}

	/** Saves the module's custom-text instances to disk. */
	public void saveCustomText(CustomTextModule module) {
		JsonArray array = new JsonArray();
		// Instances are written as an array in the module's own order; the id is what
		// loadCustomText requires for each entry.
		for (CustomTextInstance instance : module.getInstances()) {
			JsonObject obj = new JsonObject();
			obj.addProperty("id", instance.getId());
			obj.addProperty("text", instance.getText());
			obj.addProperty("color", instance.getColor());
			obj.addProperty("chroma", instance.isChroma());
			obj.addProperty("enabled", instance.isEnabled());
			obj.addProperty("x", instance.getNormalizedX());
			obj.addProperty("y", instance.getNormalizedY());
			obj.addProperty("scale", instance.getScale());
			array.add(obj);
		}
		try {
			Files.createDirectories(customTextPath.getParent());
			Files.writeString(customTextPath, gson.toJson(array));
		} catch (IOException e) {
			BrisarixClient.LOGGER.error("Failed to save custom text to {}", customTextPath, e);
		}
	}
	public void loadCustomText(CustomTextModule module) {
		if (!Files.exists(customTextPath)) {
			return;
		}

		try {
			String json = Files.readString(customTextPath);
			JsonArray array = JsonParser.parseString(json).getAsJsonArray();

			// Entries are handed to addInstance in file order; an entry with no id makes obj.get
			// return null and throw, which stops the loop, but instances added before it remain.
			for (JsonElement element : array) {
				JsonObject obj = element.getAsJsonObject();
				String id = obj.get("id").getAsString();
				String text = obj.has("text") ? obj.get("text").getAsString() : "Text";
				// Only the id is required; text, color and position fall back to these literals,
				// while chroma, enabled and scale stay as addInstance left them unless present.
				int color = obj.has("color") ? obj.get("color").getAsInt() : 0xFFE8323C;
				double x = obj.has("x") ? obj.get("x").getAsDouble() : 0.4;
				double y = obj.has("y") ? obj.get("y").getAsDouble() : 0.05;

				CustomTextInstance instance = module.addInstance(id, text, color, x, y);

				if (obj.has("chroma")) {
					instance.setChroma(obj.get("chroma").getAsBoolean());
				}
				if (obj.has("enabled")) {
					instance.setEnabled(obj.get("enabled").getAsBoolean());
				}
				if (obj.has("scale")) {
					instance.setScale(obj.get("scale").getAsDouble());
				}
			}
		} catch (IOException | RuntimeException e) {
			BrisarixClient.LOGGER.error("Failed to load custom text from {}, falling back to defaults", customTextPath, e);
		}
	}

	/**
	 * Applies one module's entry in this order: enabled flag, keybind, settings, then
	 * CustomSoundsModule's extra data.
	 */
	private void applyModuleConfig(Module module, JsonObject moduleObj, KeybindManager keybindManager, boolean legacyScoreboard) {
		if (moduleObj.has("enabled")) {
			boolean enabled = moduleObj.get("enabled").getAsBoolean();
			// For legacy files, an enabled toggle with Show Scoreboard false means the scoreboard
			// was hidden, so visible(true, false) yields false and the module is disabled; without
			// the old setting, show defaults to true.
			if (legacyScoreboard && module instanceof ScoreboardToggleModule) {
				boolean show = true;
				if (moduleObj.has("settings")) {
					JsonObject oldSettings = moduleObj.getAsJsonObject("settings");
					if (oldSettings.has("Show Scoreboard")) {
						show = oldSettings.get("Show Scoreboard").getAsBoolean();
					}
				}
				module.setEnabled(ScoreboardConfigMigration.visible(enabled, show));
			} else {
				module.setEnabled(enabled);
			}
		}
		if (moduleObj.has("keybind")) {
			int key = moduleObj.get("keybind").getAsInt();
			// GLFW_KEY_UNKNOWN (-1) is the stored "no key" value and clears any existing binding
			// instead of binding to it.
			if (key == GLFW.GLFW_KEY_UNKNOWN) {
				keybindManager.unbind(module);
			} else {
				keybindManager.bind(module, key);
			}
		}
		if (moduleObj.has("settings")) {
			applyModuleSettings(module, moduleObj.getAsJsonObject("settings"));
		}

		if (module instanceof CustomSoundsModule customSounds) {
			customSounds.readExtraConfig(moduleObj);
		}
	}

	/** Applies a module's persisted settings, routing modules with their own config handling to it. */
	public static void applyModuleSettings(Module module, JsonObject settingsObj) {
		// Legacy settings are migrated before any handler reads the object, so every branch below
		// sees the migrated keys.
		module.migrateLegacySettings(settingsObj);
		// Exactly one branch runs: these four module types take the settings object themselves,
		// and every other module gets the generic per-setting loop.
		if (module instanceof CustomSoundsModule customSounds) {
			customSounds.applySettingConfig(settingsObj);
		} else if (module instanceof ArmorHudModule armor) {
			armor.applySettingConfig(settingsObj);
		} else if (module instanceof TotemPopCounterModule totems) {
			totems.applySettingConfig(settingsObj);
		} else if (module instanceof FireTweakModule fireTweak) {
			fireTweak.applySettingConfig(settingsObj);
		} else {
			for (Setting<?> setting : module.getSettings()) {
				applySetting(setting, settingsObj);
			}
		}
	}
}
