package com.brisarix.client.preset;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * The shareable preset format: the {@code modules + hud + clientSettings} layout that
 * {@link PresetApplier#snapshot} produces, filtered down to settings that are safe and meaningful
 * to share.
 *
 * <p>A shared preset must not carry personal state, so this drops: the module-level keys in
 * {@link #DROPPED_MODULE_KEYS}; per-module personal-content settings
 * ({@link #DROPPED_MODULE_SETTINGS}); custom-sound picks that name a player's own file; and the
 * personal client settings in {@link #DROPPED_CLIENT_SETTINGS}.</p>
 */
public final class PresetCodec {
    /**
     * Written as "format" into every shared preset and every snapshot.
     */
    public static final int FORMAT = 1;

    /** Module-level keys that are never shared. */
    static final Set<String> DROPPED_MODULE_KEYS = Set.of(
            // A preset carries the configuration, not the keys a player presses to toggle it.
            "keybind",
            "soundOverrides"
    );

    /**
     * Per-module settings that are personal content rather than shareable configuration.
     */
    static final Map<String, Set<String>> DROPPED_MODULE_SETTINGS = Map.of(
            // The coordinate offsets are the owner's own spoof.
            "Fake Coordinates", Set.of("X Offset", "Z Offset", "End X Offset", "End Z Offset"),
            // The spoofed name is the owner's identity: the hiding rules still travel.
            "Alt Hider", Set.of("Spoofed Name"),
            // The chosen cape is the owner's own; the other cape settings stay.
            "Capes", Set.of("Cape")
    );

    /**
     * Client settings that are personal or environment-specific, so they are not shared between
     * players.
     */
    static final Set<String> DROPPED_CLIENT_SETTINGS = Set.of(
            "Favourite Modules",
            "Show Client Badges", "Hide My Kingdom Badge From Others", "Show My Badge In Singleplayer",
            "Hide Me From Leaderboards", "Automatic Updates", "Low-End Detected"
    );

    /** How many levels below each section the delta transforms recurse. */
    private static final Map<String, Integer> SECTION_DEPTHS = Map.of("modules", 2, "hud", 1, "clientSettings", 0);

    private static final String CUSTOM_SOUNDS = "Custom Sounds";
    private static final String USER_SOUND_PREFIX = "user_";

    private PresetCodec() {
    }

    /**
     * The filtered, shareable form of a {@code modules + hud + clientSettings} tree: the preset
     * identity fields plus the kept settings. Unknown modules and settings pass through untouched.
     */
    public static JsonObject shareable(String id, String title, String description, JsonObject snapshot) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("id", id);
        root.addProperty("title", title);
        root.addProperty("description", description);
        root.add("modules", modules(section(snapshot, "modules")));
        root.add("hud", section(snapshot, "hud").deepCopy());
        // A copy, so removing the dropped keys leaves the caller's snapshot unchanged.
        JsonObject clientSettings = section(snapshot, "clientSettings").deepCopy();
        for (String key : DROPPED_CLIENT_SETTINGS) {
            clientSettings.remove(key);
        }
        root.add("clientSettings", clientSettings);
        return root;
    }

    /**
     * The shareable JSON of a preset, pretty-printed for a file.
     */
    public static String export(Preset preset) {
        JsonObject root = new JsonObject();
        // shareable copies every section before filtering, so the preset's own trees are only read
        // here.
        root.add("modules", preset.modules());
        root.add("hud", preset.hud());
        root.add("clientSettings", preset.clientSettings());
        return new GsonBuilder().setPrettyPrinting().create().toJson(shareable(preset.id(), preset.title(), preset.description(), root));
    }

    /**
     * Parses a preset and filters it down to its shareable form.
     */
    public static Preset importJson(String id, String json) {
        Preset parsed = Preset.parse(id, json);
        JsonObject root = new JsonObject();
        root.add("modules", parsed.modules());
        root.add("hud", parsed.hud());
        root.add("clientSettings", parsed.clientSettings());
        // Filtering again on import means an imported file that still holds keybinds or personal
        // settings loses them before it can be applied.
        return Preset.of(id, shareable(id, parsed.title(), parsed.description(), root));
    }

    // --- Delta transform -------------------------------------------------------------------------

    /**
     * @return a copy of {@code root} minus everything equal to the shareable form of
     * {@code defaults}; differing values are kept.
     */
    public static JsonObject withoutDefaults(JsonObject root, JsonObject defaults) {
        JsonObject out = root.deepCopy();
        // The defaults pass through the same filter, so a dropped key is never treated as a
        // default.
        JsonObject base = shareable("", "", "", defaults);
        // format, id, title and description are not in SECTION_DEPTHS, so they are always kept.
        SECTION_DEPTHS.forEach((key, depth) -> prune(section(out, key), section(base, key), depth));
        return out;
    }

    /**
     * The full preset: {@code preset} laid over the shareable form of {@code defaults}.
     */
    public static Preset withDefaults(Preset preset, JsonObject defaults) {
        // This starts from the full shareable defaults, so whatever withoutDefaults pruned comes
        // back. A module reduced to its one changed setting gets all its other settings back from
        // the defaults.
        JsonObject full = shareable(preset.id(), preset.title(), preset.description(), defaults);
        overlay(full.getAsJsonObject("modules"), preset.modules(), SECTION_DEPTHS.get("modules"));
        overlay(full.getAsJsonObject("hud"), preset.hud(), SECTION_DEPTHS.get("hud"));
        overlay(full.getAsJsonObject("clientSettings"), preset.clientSettings(), SECTION_DEPTHS.get("clientSettings"));
        return Preset.of(preset.id(), full);
    }

    /**
     * Removes from {@code target} every entry {@code base} also has at the same path, recursing
     * {@code depth} levels into entries both sides hold as objects; whatever remains is either absent
     * from the defaults or a different value.
     */
    private static void prune(JsonObject target, JsonObject base, int depth) {
        target.entrySet().removeIf(entry -> {
            JsonElement same = base.get(entry.getKey());
            // A key the defaults lack is always kept.
            if (same == null) {
                return false;
            }
            if (depth > 0 && entry.getValue().isJsonObject() && same.isJsonObject()) {
                prune(entry.getValue().getAsJsonObject(), same.getAsJsonObject(), depth - 1);
                // An object emptied by pruning is dropped as well. A module whose enabled flag and
                // settings all match the defaults disappears from the delta.
                return entry.getValue().getAsJsonObject().size() == 0;
            }
            // At the depth limit, or where either side is not an object, the values are compared
            // whole with JsonElement.equals.
            return entry.getValue().equals(same);
        });
    }

    /**
     * Writes {@code patch} over {@code target}, recursing {@code depth} levels where both sides
     * are objects; a key the patch holds alone counts as added.
     */
    private static void overlay(JsonObject target, JsonObject patch, int depth) {
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            JsonElement existing = target.get(entry.getKey());
            // Below the depth limit, or where either side is not an object, the patch value
            // replaces the target's value whole.
            if (depth > 0 && entry.getValue().isJsonObject() && existing != null && existing.isJsonObject()) {
                overlay(existing.getAsJsonObject(), entry.getValue().getAsJsonObject(), depth - 1);
            } else {
                // A copy, so the result shares no nodes with the patch.
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    /**
     * @return {@code modules} filtered down to the shareable subset of its settings.
     */
    private static JsonObject modules(JsonObject modules) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : modules.entrySet()) {
            // Module entries that are not objects are dropped from the shareable form.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject module = entry.getValue().getAsJsonObject().deepCopy();
            for (String key : DROPPED_MODULE_KEYS) {
                module.remove(key);
            }
            JsonElement settings = module.get("settings");
            if (settings != null && settings.isJsonObject()) {
                dropPersonalSettings(entry.getKey(), settings.getAsJsonObject());
            }
            out.add(entry.getKey(), module);
        }
        return out;
    }

    /**
     * Removes the settings named for this module from {@code settings}, plus any custom-sound picks
     * that name a player-attached file.
     */
    private static void dropPersonalSettings(String module, JsonObject settings) {
        // Keys are module names as they appear in the snapshot. A module not in the map loses
        // nothing here.
        for (String key : DROPPED_MODULE_SETTINGS.getOrDefault(module, Set.of())) {
            settings.remove(key);
        }
        if (CUSTOM_SOUNDS.equals(module)) {
            // The user_* picks name files of this player and would reference nothing elsewhere.
            settings.entrySet().removeIf(setting -> setting.getValue().isJsonPrimitive()
                    && setting.getValue().getAsJsonPrimitive().isString()
                    && setting.getValue().getAsString().startsWith(USER_SOUND_PREFIX));
        }
    }

    /**
     * @return the named top-level object of {@code root}, or an empty one when it is missing.
     */
    private static JsonObject section(JsonObject root, String key) {
        JsonElement value = root.get(key);
        // A missing or non-object section counts as empty, so a preset without a hud still yields
        // an empty hud object.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
