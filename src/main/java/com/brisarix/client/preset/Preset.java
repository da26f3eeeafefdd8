/*
 * Turns preset JSON into a record of id, display text and three JSON sections, tolerating missing
 * or wrongly typed fields. parse checks that the root is an object and passes it to of. of reads
 * the title and description through text and each section through section. enabledModuleCount then
 * looks inside the modules section. Per Gson, each section is the JsonObject taken from the input
 * itself, so changes to the input show in the record.
 */
package com.brisarix.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * A preset in the {@code modules + hud + clientSettings} shape: bundled, the player's own, a
 * shared one, or the backup.
 *
 * @param modules        module name to {@code {enabled, settings{...}}}
 * @param hud            HUD element id to {@code {x, y, scale[, vanillaAnchored]}}
 * @param clientSettings client setting name to value
 */
public record Preset(String id, String title, String description, JsonObject modules, JsonObject hud,
                     JsonObject clientSettings) {

    /**
     * Reads a shareable preset or a raw snapshot. A missing title falls back to the id, a missing
     * description to "", and a missing or non-object section to an empty one.
     */
    public static Preset of(String id, JsonObject json) {
        String title = text(json, "title");
        String description = text(json, "description");
        // The id stands in for a missing title, so every preset has a title to show.
        return new Preset(id, title != null ? title : id, description != null ? description : "",
                section(json, "modules"), section(json, "hud"), section(json, "clientSettings"));
    }

    /**
     * Parses preset JSON text. Malformed text throws a RuntimeException; text that is not an
     * object throws an IllegalArgumentException whose message is meant for the player.
     */
    public static Preset parse(String id, String json) {
        JsonElement root = JsonParser.parseString(json);
        // Valid JSON whose root is not an object, such as an array or a bare number, is rejected
        // here.
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("That is not a Brisarix preset.");
        }
        return of(id, root.getAsJsonObject());
    }

    /** The modules this preset switches on: entries whose "enabled" is the JSON boolean true. */
    public int enabledModuleCount() {
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : modules.entrySet()) {
            // A module entry that is not an object is skipped rather than failing the count.
            if (!entry.getValue().isJsonObject()) continue;
            JsonElement enabled = entry.getValue().getAsJsonObject().get("enabled");
            // Example: {"A":{"enabled":true},"B":{"enabled":"true"},"C":false} counts 1, because
            // B's value is a string and C is not an object.
            if (enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()
                    && enabled.getAsBoolean()) {
                count++;
            }
        }
        return count;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Numbers and booleans are not turned into text; anything but a JSON string gives null, so
        // of falls back.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static JsonObject section(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A fresh empty object stands in for a missing or non-object section, so callers can
        // iterate it without null checks.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }
}
