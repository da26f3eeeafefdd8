package com.brisarix.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.BrisarixClient;
import com.brisarix.client.core.ClientSettings;
import com.brisarix.client.core.config.ConfigManager;
import com.brisarix.client.core.module.Module;
import com.brisarix.client.core.settings.Setting;
import com.brisarix.client.hud.HudElement;
import com.brisarix.client.hud.ScoreboardHudElement;

import java.util.List;

/**
 * Applies a {@link Preset} to the live feature objects, and snapshots the current configuration
 * into the same {@code modules + hud + clientSettings} shape ({@link #snapshot}).
 *
 * <p>One malformed module entry never aborts the rest of the preset: each module is applied in its
 * own {@code try}/{@code catch}.</p>
 *
 * <p>{@link #applyWithBackup} writes the current settings to a {@link PresetBackup} before
 * applying, so {@link #restore} can put them back.</p>
 */
public final class PresetApplier {
    /** The {@link #captureDefaults captured} state a preset {@link PresetCodec#withDefaults
     * applies on top of}. */
    private static volatile JsonObject defaults = new JsonObject();

    private PresetApplier() {
    }

    /**
     * Snapshots the current state as the preset defaults.
     */
    public static void captureDefaults(
            List<Module> modules,
            List<HudElement> hud,
            ClientSettings clientSettings
    ) {
        // The tree is swapped in whole and never edited in place, so a caller still holding the
        // previous defaults() tree keeps a consistent view. The field is volatile, so other
        // threads see the new reference.
        defaults = snapshot(modules, hud, clientSettings);
    }

    /**
     * Returns the captured preset defaults. The returned tree is shared: read it, never mutate it.
     */
    public static JsonObject defaults() {
        return defaults;
    }

    /**
     * Applies {@code preset} on top of the current configuration. Modules that the preset does not
     * mention keep their current settings.
     */
    public static void apply(Preset preset, List<Module> modules, List<HudElement> hud, ClientSettings clientSettings) {
        for (Module module : modules) {
            // Modules are looked up by name. A preset key that matches no live module is never
            // visited, and a module with no entry, or a non-object entry, stays as it is.
            JsonElement entry = preset.modules().get(module.getName());
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject moduleObj = entry.getAsJsonObject();
            try {
                JsonElement settings = moduleObj.get("settings");
                // A copy, so applying the settings leaves the preset itself untouched.
                if (settings != null && settings.isJsonObject()) {
                    // Settings go in before the enabled flag, so a module switched on here already
                    // holds the preset's settings when it is enabled.
                    ConfigManager.applyModuleSettings(module, settings.getAsJsonObject().deepCopy());
                }
                JsonElement enabled = moduleObj.get("enabled");
                // Only a JSON boolean counts. A string "true" or a number leaves the enabled state
                // unchanged.
                if (enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()) {
                    module.setEnabled(enabled.getAsBoolean());
                }
            } catch (RuntimeException e) {
                BrisarixClient.LOGGER.warn("Preset {}: skipped part of module {}: {}", preset.id(), module.getName(), e.toString());
            }
        }
        // HUD failures are caught the same way, so the client settings below are still applied.
        try {
            ConfigManager.applyHud(preset.hud(), hud);
        } catch (RuntimeException e) {
            BrisarixClient.LOGGER.warn("Preset {}: skipped part of the HUD layout: {}", preset.id(), e.toString());
        }
        ConfigManager.applyClientSettings(clientSettings, preset.clientSettings());
    }

    /**
     * Snapshots the current configuration into the preset format.
     */
    public static JsonObject snapshot(List<Module> modules, List<HudElement> hud, ClientSettings clientSettings) {
        JsonObject root = new JsonObject();
        root.addProperty("format", PresetCodec.FORMAT);
        // Every snapshot carries the id "backup", including the one kept as defaults.
        root.addProperty("id", "backup");

        JsonObject modulesObj = new JsonObject();
        for (Module module : modules) {
            JsonObject moduleObj = new JsonObject();
            moduleObj.addProperty("enabled", module.isEnabled());
            JsonObject settings = new JsonObject();
            for (Setting<?> setting : module.getSettings()) {
                settings.add(setting.getName(), setting.toJson());
            }
            moduleObj.add("settings", settings);
            modulesObj.add(module.getName(), moduleObj);
        }
        root.add("modules", modulesObj);

        JsonObject hudObj = new JsonObject();
        for (HudElement element : hud) {
            JsonObject elementObj = new JsonObject();
            elementObj.addProperty("x", element.getNormalizedX());
            elementObj.addProperty("y", element.getNormalizedY());
            elementObj.addProperty("scale", element.getScale());
            // Only the scoreboard element records vanillaAnchored. Every other element stores just
            // position and scale.
            if (element instanceof ScoreboardHudElement scoreboard) {
                elementObj.addProperty("vanillaAnchored", scoreboard.isVanillaAnchored());
            }
            hudObj.add(element.getId(), elementObj);
        }
        root.add("hud", hudObj);

        root.add("clientSettings", ConfigManager.clientSettingsJson(clientSettings));
        return root;
    }

    /**
     * Backs up the current settings to {@code backup} (only when a backup does not already exist,
     * so a second apply does not overwrite it), then applies {@code preset}. Returns {@code false}
     * without applying anything when the needed backup could not be written.
     */
    public static boolean applyWithBackup(
            Preset preset,
            PresetBackup backup,
            List<Module> modules,
            List<HudElement> hud,
            ClientSettings clientSettings
    ) {
        // When a backup already exists, no snapshot is taken, so the slot keeps the state from
        // before the first apply across repeated applies. If the write fails, nothing is applied,
        // so the settings never change without a backup.
        if (!backup.exists() && !backup.write(snapshot(modules, hud, clientSettings))) {
            return false;
        }
        apply(preset, modules, hud, clientSettings);
        return true;
    }

    /**
     * Restores the last preset backup, and consumes the slot. Returns {@code false} when no backup
     * exists.
     */
    public static boolean restore(PresetBackup backup, List<Module> modules, List<HudElement> hud, ClientSettings clientSettings) {
        JsonObject saved = backup.read();
        if (saved == null) {
            return false;
        }
        // The backup has a preset's shape, so it goes through the normal apply path. Modules
        // absent from it keep their current settings.
        apply(Preset.of("backup", saved), modules, hud, clientSettings);
        // The slot is emptied only after apply returns. An exception escaping apply leaves the
        // backup in place for another try.
        backup.delete();
        return true;
    }
}
