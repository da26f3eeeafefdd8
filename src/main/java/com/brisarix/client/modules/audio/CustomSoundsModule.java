/*
 * Lets the player choose, for each combat sound slot, a replacement sound and keeps a volume and
 * an on/off state for each sound id, then builds the replacement sound instance on request. Each
 * slot owns an option setting whose options are "vanilla", built-in presets prefixed "builtin_",
 * "custom", then the library's user sounds. These option lists are rebuilt whenever the library is
 * refreshed or a user sound is deleted. The volume and enabled maps are keyed by sound id, seeded
 * with defaults by ensureSoundState and saved under "soundOverrides". Only one preview plays at a
 * time, because every new preview first stops the last one.
 */
package com.brisarix.client.modules.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.audio.CombatSoundSlot;
import com.brisarix.client.audio.CustomSoundDefinition;
import com.brisarix.client.audio.CustomSoundInstance;
import com.brisarix.client.audio.CustomSoundLibrary;
import com.brisarix.client.audio.SoundPreset;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.OptionSetting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

public class CustomSoundsModule extends com.brisarix.client.core.module.Module {
    /**
     * One setting per slot, filled in the constructor for every enum value, so
     * presetSettings.get(slot) is never null in the lookups below.
     */
    private final Map<CombatSoundSlot, OptionSetting> presetSettings = new EnumMap<>(CombatSoundSlot.class);
    private final Map<String, Double> soundVolumes = new HashMap<>();
    private final Map<String, Boolean> soundEnabled = new HashMap<>();
    /**
     * Last preview handed to the sound manager, kept so stopPreview can stop it; null when nothing
     * is playing.
     */
    private class_1113 activePreview;

    public CustomSoundsModule() {
        super("Custom Sounds", "Replace combat sounds with built-in or folder-backed OGG audio.",
                ModuleCategory.AUDIO);
        // Must run before selectionIds, because the option lists include the library's user
        // sounds.
        CustomSoundLibrary.initialize();
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            OptionSetting setting = addSetting(new OptionSetting(slot.getLabel(), selectionIds(slot), "vanilla",
                    "Choose Vanilla, a built-in sound, or a sound from Custom Sounds."));
            presetSettings.put(slot, setting);
        }
        ensureSoundState();
    }

    /**
     * Builds options in a fixed order: for presets keyed vanilla, strong and custom this gives
     * ["vanilla", "builtin_strong", "custom", user ids...]. The vanilla and custom preset keys are
     * skipped so they are not also added with a "builtin_" prefix.
     */
    private String[] selectionIds(CombatSoundSlot slot) {
        List<String> ids = new ArrayList<>();
        ids.add("vanilla");
        for (SoundPreset preset : slot.getPresets()) {
            if (!"vanilla".equals(preset.key()) && !"custom".equals(preset.key()))
                ids.add("builtin_" + preset.key());
        }
        ids.add("custom");
        for (CustomSoundDefinition sound : CustomSoundLibrary.userSoundList()) {
            ids.add(sound.id());
        }
        return ids.toArray(String[]::new);
    }

    public class_2960 resolveReplacement(CombatSoundSlot slot) {
        CustomSoundDefinition sound = resolveReplacementSound(slot);
        return sound == null ? null : sound.playbackId();
    }

    /**
     * Returns null when the module is off, the slot is set to "vanilla", the id is not in the
     * library, or that sound is switched off; callers take null as keep the original.
     */
    public CustomSoundDefinition resolveReplacementSound(CombatSoundSlot slot) {
        if (!isEnabled())
            return null;
        CustomSoundDefinition sound = soundForId(presetSettings.get(slot).getValue(), slot);
        return sound == null || !isSoundEnabled(sound.id()) ? null : sound;
    }

    /**
     * User sounds go through CustomSoundInstance; any other sound is a new instance with the
     * chosen id and volume, pitch 1.0 and a fresh random, copying the remaining properties from
     * the source instance.
     */
    public class_1113 createReplacement(CombatSoundSlot slot, class_1113 source) {
        CustomSoundDefinition sound = resolveReplacementSound(slot);
        if (sound == null)
            return null;
        float volume = (float) getSoundVolume(sound.id());
        if (sound.isUserSound()) {
            return CustomSoundInstance.replacement(sound, source, volume);
        }
        return new class_1109(sound.playbackId(), source.method_4774(), volume, 1.0F,
                class_1113.method_43221(), source.method_4786(), source.method_4780(), source.method_4777(),
                source.method_4784(), source.method_4779(), source.method_4778(), source.method_4787());
    }

    public void previewSound(String id) {
        CustomSoundDefinition sound = CustomSoundLibrary.find(id);
        if (sound == null)
            return;
        stopPreview();
        // Previews play at 35% of the stored volume, e.g. 0.8 gives 0.28.
        activePreview = CustomSoundInstance.preview(sound, (float) (getSoundVolume(id) * 0.35f));
        class_310.method_1551().method_1483().method_4873(activePreview);
    }

    public void previewSelection(CombatSoundSlot slot, String id) {
        stopPreview();
        // "custom" has no single sound to play, so only the stop above takes effect.
        if ("custom".equals(id)) return;
        if ("vanilla".equals(id)) {
            // Reads the volume stored under the literal id "vanilla", which defaults to 1.0,
            // giving 0.35.
            float volume = (float) (getSoundVolume(id) * 0.35f);
            activePreview = new class_1109(slot.getVanillaId(), class_3419.field_15250, volume, 1.0F,
                    class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478, 0.0D, 0.0D, 0.0D, true);
            class_310.method_1551().method_1483().method_4873(activePreview);
            return;
        }
        previewSound(id);
    }

    public void stopPreview() {
        if (activePreview != null) {
            class_310.method_1551().method_1483().method_4870(activePreview);
            activePreview = null;
        }
    }

    public void refreshSounds() {
        // Stopped before the reload so no preview outlives the library state it was made from.
        stopPreview();
        CustomSoundLibrary.refresh();
        for (Map.Entry<CombatSoundSlot, OptionSetting> entry : presetSettings.entrySet()) {
            entry.getValue().setOptions(selectionIds(entry.getKey()));
        }
        ensureSoundState();
    }

    public void openCustomSoundsFolder() {
        // Failures to open the folder are swallowed so the caller is not interrupted.
        try { class_156.method_668().method_60932(CustomSoundLibrary.folder()); } catch (RuntimeException ignored) {}
    }

    public boolean removeUserSound(String id) {
        stopPreview();
        boolean removed = CustomSoundLibrary.deleteUserSound(id);
        if (removed) {
            for (OptionSetting setting : presetSettings.values()) {
                // Each setting is mapped back to its slot so its list can be rebuilt without the
                // deleted id.
                setting.setOptions(selectionIds(findSlot(setting)));
            }
            // Overrides for the deleted id are dropped; ensureSoundState then seeds only sounds
            // still present.
            soundVolumes.remove(id);
            soundEnabled.remove(id);
            ensureSoundState();
        }
        return removed;
    }

    /**
     * Reverse lookup by identity; the fallback to the first slot is not reached for settings taken
     * from presetSettings.values().
     */
    private CombatSoundSlot findSlot(OptionSetting setting) {
        for (Map.Entry<CombatSoundSlot, OptionSetting> entry : presetSettings.entrySet()) {
            if (entry.getValue() == setting) return entry.getKey();
        }
        return CombatSoundSlot.values()[0];
    }

    public List<CustomSoundDefinition> builtInSounds() { return CustomSoundLibrary.builtInSounds(); }
    public List<CustomSoundDefinition> userSounds() { return CustomSoundLibrary.userSoundList(); }
    public List<CustomSoundDefinition> allSounds() { return CustomSoundLibrary.allSounds(); }
    public List<String> scanErrors() { return CustomSoundLibrary.errors(); }

    public String getSelectionId(CombatSoundSlot slot) { return presetSettings.get(slot).getValue(); }
    public String getSelectionLabel(CombatSoundSlot slot) { return getSoundLabel(getSelectionId(slot)); }

    public String getSoundLabel(String id) {
        if ("vanilla".equals(id)) return "Vanilla";
        if ("custom".equals(id)) return "Custom";
        CustomSoundDefinition sound = CustomSoundLibrary.find(id);
        return sound == null ? "Missing sound" : sound.displayName();
    }

    public String[] getSelectionIds(CombatSoundSlot slot) { return presetSettings.get(slot).getOptions(); }
    public OptionSetting getSelectionSetting(CombatSoundSlot slot) { return presetSettings.get(slot); }

    /**
     * Accepts the id only if it is among the slot's current options; otherwise, for example for a
     * deleted user sound, the slot falls back to "vanilla".
     */
    public void setSelection(CombatSoundSlot slot, String id) {
        OptionSetting setting = presetSettings.get(slot);
        for (String option : setting.getOptions()) {
            if (Objects.equals(option, id)) {
                setting.setValue(id);
                return;
            }
        }
        setting.setValue("vanilla");
    }

    public double getSoundVolume(String id) {
        // Missing ids count as full volume, and the value is clamped again on read.
        return Math.max(0.0, Math.min(1.0, soundVolumes.getOrDefault(id, 1.0)));
    }

    public void setSoundVolume(String id, double value) {
        soundVolumes.put(id, Math.max(0.0, Math.min(1.0, value)));
    }

    public boolean isSoundEnabled(String id) {
        // Unknown ids count as enabled, e.g. the "legacy_<slot>" id built for the "custom" choice
        // unless it was set explicitly.
        return soundEnabled.getOrDefault(id, true);
    }

    public void setSoundEnabled(String id, boolean enabled) {
        soundEnabled.put(id, enabled);
    }

    public void resetSoundOverrides() {
        soundVolumes.clear();
        soundEnabled.clear();
        // Clearing removes every stored value, so defaults are seeded again for the current
        // library.
        ensureSoundState();
    }

    public String getFolderStatus() {
        return CustomSoundLibrary.folder() + " · OGG supported · MP3 requires decoder support";
    }

    /**
     * Reads each slot under its label; a missing or non-primitive value leaves that slot's
     * selection unchanged.
     */
    public void applySettingConfig(JsonObject settings) {
        // Configs without a strong-hit entry stored that sound under the old "Hit" key
        boolean legacyHitLayout = !settings.has(CombatSoundSlot.STRONG_HIT.getLabel());
        for (CombatSoundSlot slot : CombatSoundSlot.values()) {
            JsonElement value = settings.get(slot.getLabel());
            // In the old layout the "Hit" key belongs to STRONG_HIT, so HIT keeps its current
            // value.
            if (legacyHitLayout && slot == CombatSoundSlot.HIT) continue;
            if (legacyHitLayout && slot == CombatSoundSlot.STRONG_HIT) value = settings.get("Hit");
            if (value == null || !value.isJsonPrimitive()) continue;
            String raw = value.getAsString();
            String migrated = migrateSelection(slot, raw);
            setSelection(slot, migrated);
        }
    }

    /**
     * Tries an exact match with the current options first, then "Vanilla" or "Custom" in any case,
     * then preset labels mapped to the ids selectionIds uses. "Strong" becomes "builtin_strong",
     * and setSelection still turns that into "vanilla" if the slot has no such option. Anything
     * else is "vanilla".
     */
    private String migrateSelection(CombatSoundSlot slot, String raw) {
        for (String option : getSelectionIds(slot)) if (option.equals(raw)) return option;
        if ("Vanilla".equalsIgnoreCase(raw)) return "vanilla";
        if ("Custom".equalsIgnoreCase(raw)) return "custom";
        for (SoundPreset preset : slot.getPresets()) {
            if (preset.label().equalsIgnoreCase(raw))
                return "vanilla".equals(preset.key()) ? "vanilla" : "custom".equals(preset.key()) ? "custom" : "builtin_" + preset.key();
        }
        if ("Strong".equalsIgnoreCase(raw)) return "builtin_strong";
        return "vanilla";
    }

    private CustomSoundDefinition soundForId(String id, CombatSoundSlot slot) {
        if ("vanilla".equals(id)) return null;
        // "custom" builds a new definition on every call, pointing at the slot's custom id; volume
        // and enabled state are looked up under its "legacy_" plus lower-case slot name id.
        if ("custom".equals(id)) {
            return new CustomSoundDefinition("legacy_" + slot.name().toLowerCase(), "Custom (legacy)", "Resource pack",
                    null, true, slot.getCustomId(), null);
        }
        return CustomSoundLibrary.find(id);
    }

    /**
     * putIfAbsent only fills gaps, so values already set or loaded are kept.
     */
    private void ensureSoundState() {
        for (CustomSoundDefinition sound : allSounds()) {
            soundVolumes.putIfAbsent(sound.id(), 1.0);
            soundEnabled.putIfAbsent(sound.id(), true);
        }
    }

    @Override
    public void writeExtraConfig(JsonObject moduleObj) {
        JsonObject overrides = new JsonObject();
        for (CustomSoundDefinition sound : allSounds()) {
            JsonObject state = new JsonObject();
            state.addProperty("enabled", isSoundEnabled(sound.id()));
            state.addProperty("volume", getSoundVolume(sound.id()));
            overrides.add(sound.id(), state);
        }
        moduleObj.add("soundOverrides", overrides);
    }

    @Override
    public void readExtraConfig(JsonObject moduleObj) {
        // A missing or non-object block leaves all current state as it is.
        if (!moduleObj.has("soundOverrides") || !moduleObj.get("soundOverrides").isJsonObject()) return;
        JsonObject overrides = moduleObj.getAsJsonObject("soundOverrides");
        for (CustomSoundDefinition sound : allSounds()) {
            // Only sounds in the library at load time are read, so entries for other ids are
            // ignored.
            if (!overrides.has(sound.id()) || !overrides.get(sound.id()).isJsonObject()) continue;
            JsonObject state = overrides.getAsJsonObject(sound.id());
            if (state.has("enabled")) setSoundEnabled(sound.id(), state.get("enabled").getAsBoolean());
            // setSoundVolume clamps, so a stored 1.5 loads as 1.0.
            if (state.has("volume")) setSoundVolume(sound.id(), state.get("volume").getAsDouble());
        }
    }
}
