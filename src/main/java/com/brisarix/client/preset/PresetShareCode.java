/*
 * Turns a preset and its optional keybinds into JSON, deflates it, and then either wraps it as
 * URL-safe Base64 after the MP1. prefix (encode/decode) or returns the raw bytes with factory
 * defaults stripped (compact/fromCompact). Both read paths go through decoded(), which inflates
 * under a size cap and reads the keybinds object apart from the preset import. shortCode only
 * normalizes typed text, and preview compares a preset with a live settings object and lists the
 * differences in plain words. Every failure surfaces as an IllegalArgumentException whose message
 * is meant for the player.
 */
package com.brisarix.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Encodes presets as one copy-pasteable {@code MP1.} code (deflated JSON in URL-safe Base64),
 * and as compact payloads with defaults stripped out.
 */
public final class PresetShareCode {
    public static final String PREFIX = "MP1.";
    /**
     * 24576 characters; encode checks its output and decode checks its input against this before
     * any Base64 work is done.
     */
    public static final int MAX_CODE_LENGTH = 4096 * 6;
    /**
     * Caps the inflated JSON at 262144 bytes, so a short code cannot expand without bound during
     * inflate.
     */
    static final int MAX_JSON_BYTES = 256 * 1024;

    /** The largest compact payload {@link #compact} produces. */
    public static final int MAX_SHORT_BYTES = 16 * 1024;
    /**
     * Nine characters drawn from the digits 2 to 9 and the uppercase letters other than I, L and
     * O.
     */
    private static final Pattern SHORT_CODE = Pattern.compile("[2-9A-HJKMNP-Z]{9}");
    /**
     * Whitespace and dashes are dropped before matching, so grouped input such as "ABC-DEF 234" is
     * accepted.
     */
    private static final Pattern IGNORED = Pattern.compile("[\\s-]");

    /** A decoded share with its optional keybinds. */
    public record Decoded(Preset preset, Map<String, Integer> keybinds) {
    }

    private PresetShareCode() {
    }

    public static String encode(Preset preset, Map<String, Integer> keybinds) {
        String code = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(
                deflate(shareable(preset, keybinds)));
        // The limit is checked after encoding because Base64 adds about a third to the deflated
        // size.
        if (code.length() > MAX_CODE_LENGTH) throw new IllegalArgumentException("This preset is too large to share as a code.");
        return code;
    }

    public static Decoded decode(String code) {
        // A null code becomes empty and so fails the prefix check with the "not a code" message
        // instead of throwing a NullPointerException.
        String trimmed = code == null ? "" : code.strip();
        if (!trimmed.startsWith(PREFIX)) throw new IllegalArgumentException("That is not a Brisarix preset code.");
        if (trimmed.length() > MAX_CODE_LENGTH) throw new IllegalArgumentException("That preset code is too long.");
        byte[] compressed;
        try {
            // The URL decoder accepts the unpadded text that encode produces. It rejects
            // characters outside its alphabet, which is reported here as damage.
            compressed = Base64.getUrlDecoder().decode(trimmed.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("That preset code is damaged.", e);
        }
        return decoded(compressed);
    }

    /** Normalizes and validates a human-entered short code, or returns {@code null} if it is not one. */
    public static String shortCode(String text) {
        // Example: " abc-def 234 " loses its spaces and dash and becomes "ABCDEF234", which
        // matches the nine-character pattern and is returned.
        String code = IGNORED.matcher(text == null ? "" : text).replaceAll("").toUpperCase(Locale.ROOT);
        return SHORT_CODE.matcher(code).matches() ? code : null;
    }

    /** Compacts against {@code factoryDefaults} into deflated payload bytes. */
    public static byte[] compact(Preset preset, Map<String, Integer> keybinds, JsonObject factoryDefaults) {
        // Defaults are stripped before deflating. MAX_SHORT_BYTES limits the compressed bytes, not
        // a character count.
        byte[] bytes = deflate(PresetCodec.withoutDefaults(shareable(preset, keybinds), factoryDefaults));
        if (bytes.length > MAX_SHORT_BYTES) throw new IllegalArgumentException("This preset is too large to share as a code.");
        return bytes;
    }

    /** Decodes a {@link #compact} payload and restores the defaults it left out. */
    public static Decoded fromCompact(byte[] compressed, JsonObject factoryDefaults) {
        Decoded decoded = decoded(compressed);
        // Only the preset gets its defaults back; the keybinds pass through as decoded.
        return new Decoded(PresetCodec.withDefaults(decoded.preset(), factoryDefaults), decoded.keybinds());
    }

    private static Decoded decoded(byte[] compressed) {
        String json = inflate(compressed);
        // The same JSON is parsed twice: importJson builds the preset under the id "shared", and
        // the next lines reparse it only to pull out "keybinds".
        Preset preset = PresetCodec.importJson("shared", json);
        Map<String, Integer> keybinds = new LinkedHashMap<>();
        JsonElement element = JsonParser.parseString(json).getAsJsonObject().get("keybinds");
        if (element != null && element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Entries whose value is not a number are skipped, not rejected, so one bad
                // keybind does not fail the whole code.
                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                    keybinds.put(entry.getKey(), entry.getValue().getAsInt());
                }
            }
        }
        // The result is an unmodifiable map; when the code has no keybinds object it is empty.
        return new Decoded(preset, Map.copyOf(keybinds));
    }

    private static JsonObject shareable(Preset preset, Map<String, Integer> keybinds) {
        JsonObject root = PresetCodec.shareable(
                preset.id(), preset.title(), preset.description(), sections(preset));
        // With null or empty keybinds the "keybinds" key is left out entirely, which decoded()
        // reads back as an empty map.
        if (keybinds != null && !keybinds.isEmpty()) {
            JsonObject map = new JsonObject();
            keybinds.forEach(map::addProperty);
            root.add("keybinds", map);
        }
        return root;
    }

    private static byte[] deflate(JsonObject root) {
        // The default Deflater writes the zlib-wrapped format, which matches the default Inflater
        // used in inflate.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(root.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    private static String inflate(byte[] compressed) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                // A zero-byte read on a stream that has not finished and needs more input or a
                // dictionary means the data is truncated. Without this check the loop would spin
                // forever.
                if (read == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("That preset code is damaged.");
                }
                out.write(buffer, 0, read);
                // The size is checked after each chunk, so at most one buffer (4096 bytes) beyond
                // the cap is held before the code is rejected.
                if (out.size() > MAX_JSON_BYTES) throw new IllegalArgumentException("That preset code is too large.");
            }
            // Bytes left over after the end of the deflate stream count as damage.
            if (inflater.getRemaining() > 0) throw new IllegalArgumentException("That preset code is damaged.");
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("That preset code is damaged.", e);
        } finally {
            // The Inflater's native resources are released on success and on every failure.
            inflater.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Itemizes a proposed preset against the live settings, in plain terms. It changes nothing;
     * it only describes what applying would do.
     */
    public static List<String> preview(Preset preset, JsonObject current) {
        List<String> turnedOn = new ArrayList<>();
        List<String> turnedOff = new ArrayList<>();
        List<String> reconfigured = new ArrayList<>();
        JsonObject currentModules = object(current, "modules");
        for (Map.Entry<String, JsonElement> entry : preset.modules().entrySet()) {
            // Only modules present in both the preset and the current setup are compared, so a
            // module absent from the live settings is never reported.
            if (!entry.getValue().isJsonObject() || !currentModules.has(entry.getKey())) continue;
            JsonObject target = entry.getValue().getAsJsonObject();
            JsonObject existing = currentModules.getAsJsonObject(entry.getKey());
            JsonElement enabled = target.get("enabled");
            // Example: the preset has enabled true and the live setup has false, so the module
            // goes to turnedOn. A live setup with no "enabled" key also counts as a change.
            if (enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()
                    && !enabled.equals(existing.get("enabled"))) {
                (enabled.getAsBoolean() ? turnedOn : turnedOff).add(entry.getKey());
            }
            JsonObject settings = object(target, "settings");
            JsonObject current_settings = object(existing, "settings");
            // A module counts as reconfigured when any setting key present on both sides differs;
            // keys only in the preset are ignored.
            if (settings.entrySet().stream().anyMatch(s -> current_settings.has(s.getKey())
                    && !s.getValue().equals(current_settings.get(s.getKey())))) {
                reconfigured.add(entry.getKey());
            }
        }
        JsonObject currentHud = object(current, "hud");
        // Counts top-level HUD entries that differ from the live value; client settings below are
        // counted the same way.
        long movedElements = preset.hud().entrySet().stream()
                .filter(entry -> currentHud.has(entry.getKey()) && !entry.getValue().equals(currentHud.get(entry.getKey())))
                .count();
        JsonObject currentClient = object(current, "clientSettings");
        long changedClient = preset.clientSettings().entrySet().stream()
                .filter(entry -> currentClient.has(entry.getKey()) && !entry.getValue().equals(currentClient.get(entry.getKey())))
                .count();

        List<String> summary = new ArrayList<>();
        if (!turnedOn.isEmpty()) summary.add("Turns on: " + String.join(", ", turnedOn));
        if (!turnedOff.isEmpty()) summary.add("Turns off: " + String.join(", ", turnedOff));
        if (!reconfigured.isEmpty()) summary.add("Changes settings of: " + String.join(", ", reconfigured));
        // Example: 1 gives "Moves 1 HUD element" and 3 gives "Moves 3 HUD elements".
        if (movedElements > 0) summary.add("Moves " + movedElements + " HUD element" + (movedElements == 1 ? "" : "s"));
        if (changedClient > 0) summary.add("Changes " + changedClient + " client setting" + (changedClient == 1 ? "" : "s"));
        // The summary is never empty; a preset with no differences yields this single line.
        if (summary.isEmpty()) summary.add("Nothing changes: this matches your setup.");
        return summary;
    }

    /**
     * A missing or non-object value yields a fresh empty object, so callers can read and test keys
     * without null checks.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject sections(Preset preset) {
        JsonObject root = new JsonObject();
        root.add("modules", preset.modules());
        root.add("hud", preset.hud());
        root.add("clientSettings", preset.clientSettings());
        return root;
    }
}
