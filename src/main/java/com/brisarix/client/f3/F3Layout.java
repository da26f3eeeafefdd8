/*
 * Mutable per-module settings for Better F3, seeded from F3Catalog and kept in catalogue order.
 * parse starts from the defaults and overlays whatever well-typed values a JSON document holds;
 * toJson writes every module back, split into left and right arrays by the catalogue's column
 * flag, so a file that is parsed and written again is normalised to the catalogue's modules, lines
 * and slots. Reads answer false or white for anything unknown, while writes throw
 * IllegalArgumentException for an unknown module, line or slot.
 */
package com.brisarix.client.f3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Better F3's layout: per module whether it is on, which of its lines are on, and its colours.
 *
 * <p>Parsing is forgiving - a module it does not know is skipped, a field that is not there keeps its
 * default, and a file that will not parse at all is the same as no file.
 */
public final class F3Layout {

    /**
     * One module's current settings; lines is parallel to spec.lines(), index for index.
     */
    private static final class ModuleState {
        private final F3Catalog.Spec spec;
        private boolean enabled;
        private final boolean[] lines;
        private final Map<String, Integer> colors = new LinkedHashMap<>();

        private ModuleState(F3Catalog.Spec spec) {
            this.spec = spec;
            this.enabled = spec.on();
            this.lines = new boolean[spec.lines().size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = spec.lines().get(i).on();
            }
            // The catalogue's map has no fixed order; walk COLOR_ORDER so the written file is stable,
            // keeping only the slots this module declares.
            for (String slot : F3Catalog.COLOR_ORDER) {
                Integer color = spec.colors().get(slot);
                if (color != null) {
                    colors.put(slot, color);
                }
            }
        }
    }

    /** Both columns, module order, merged: parsing only needs to find a module by id. */
    private final Map<String, ModuleState> modules = new LinkedHashMap<>();

    /**
     * Every catalogue module gets a state, so a lookup by any catalogue id always finds one.
     */
    private F3Layout() {
        for (F3Catalog.Spec spec : F3Catalog.MODULES) {
            modules.put(spec.id(), new ModuleState(spec));
        }
    }

    /** The catalogue's defaults. */
    public static F3Layout defaults() {
        return new F3Layout();
    }

    /**
     * Null or blank input gives the defaults without touching the parser.
     */
    public static F3Layout parse(String json) {
        F3Layout layout = new F3Layout();
        if (json == null || json.isBlank()) {
            return layout;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return layout;
            }
            // Both arrays feed the same map, so a module's column comes from the catalogue, not
            // from the array it sits in; a module listed in both, or twice, takes later values
            // field by field, modules_right last.
            layout.read(root.getAsJsonObject(), "modules_left");
            layout.read(root.getAsJsonObject(), "modules_right");
        } catch (RuntimeException ignored) {
            // Any runtime exception while parsing or reading drops the partly updated layout and
            // returns fresh defaults.
            return new F3Layout();
        }
        return layout;
    }

    private void read(JsonObject root, String key) {
        // The pattern test also covers an absent key, where get returns null.
        if (!(root.get(key) instanceof JsonArray array)) {
            return;
        }
        for (JsonElement element : array) {
            if (!(element instanceof JsonObject object)) {
                continue;
            }
            JsonElement name = object.get("name");
            if (name == null || !name.isJsonPrimitive()) {
                continue;
            }
            ModuleState state = modules.get(name.getAsString());
            if (state == null) {
                // Not a module this catalogue knows.
                continue;
            }
            // Only a JSON boolean counts; a string such as "true" leaves the default.
            if (isBoolean(object.get("enabled"))) {
                state.enabled = object.get("enabled").getAsBoolean();
            }
            // Keys are looked up by catalogue line id, so unknown keys in the file are ignored and
            // missing ones keep their defaults.
            if (object.get("lines") instanceof JsonObject lines) {
                for (int i = 0; i < state.lines.length; i++) {
                    JsonElement value = lines.get(state.spec.lines().get(i).id());
                    if (isBoolean(value)) {
                        state.lines[i] = value.getAsBoolean();
                    }
                }
            }
            // Only slots this module declares are read; setValue changes an existing entry without
            // altering the map's structure, so it is allowed during iteration.
            for (Map.Entry<String, Integer> color : state.colors.entrySet()) {
                JsonElement value = object.get(color.getKey());
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    // The mask keeps the low 24 bits, e.g. 0xFF00FF00 becomes 0x00FF00 and -1
                    // becomes 0xFFFFFF.
                    color.setValue(value.getAsInt() & 0xFFFFFF);
                }
            }
        }
    }

    private static boolean isBoolean(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
    }

    public String toJson() {
        JsonObject root = new JsonObject();
        JsonArray left = new JsonArray();
        JsonArray right = new JsonArray();

        for (ModuleState state : modules.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("name", state.spec.id());
            object.addProperty("enabled", state.enabled);

            JsonObject lines = new JsonObject();
            for (int i = 0; i < state.lines.length; i++) {
                lines.addProperty(state.spec.lines().get(i).id(), state.lines[i]);
            }
            object.add("lines", lines);

            // Colours sit beside name, enabled and lines under their slot keys, the same keys read
            // back at parse time.
            state.colors.forEach(object::addProperty);
            (state.spec.right() ? right : left).add(object);
        }

        root.add("modules_left", left);
        root.add("modules_right", right);
        return root.toString();
    }

    // Reads ----------------------------------------------------------------------------------------

    public boolean isEnabled(String moduleId) {
        ModuleState state = modules.get(moduleId);
        return state != null && state.enabled;
    }

    public boolean line(String moduleId, int index) {
        ModuleState state = modules.get(moduleId);
        // An unknown module or an index out of range, including the -1 from lineIndex, answers
        // false instead of throwing.
        return state != null && index >= 0 && index < state.lines.length && state.lines[index];
    }

    public boolean line(String moduleId, String lineId) {
        ModuleState state = modules.get(moduleId);
        return state != null && line(moduleId, state.spec.lineIndex(lineId));
    }

    public int color(String moduleId, String slot) {
        ModuleState state = modules.get(moduleId);
        Integer color = state == null ? null : state.colors.get(slot);
        // An unknown module or a slot the module lacks answers white.
        return (color == null ? 0xFFFFFF : color);
    }

    // Writes ---------------------------------------------------------------------------------------

    public void setEnabled(String moduleId, boolean enabled) {
        state(moduleId).enabled = enabled;
    }

    public void setLine(String moduleId, String lineId, boolean on) {
        ModuleState state = state(moduleId);
        int index = state.spec.lineIndex(lineId);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown line " + moduleId + "." + lineId);
        }
        state.lines[index] = on;
    }

    public void setColor(String moduleId, String slot, int rgb) {
        ModuleState state = state(moduleId);
        if (!state.colors.containsKey(slot)) {
            throw new IllegalArgumentException("Unknown colour " + moduleId + "." + slot);
        }
        // Stored masked, as on parse, so toJson never writes bits above 24.
        state.colors.put(slot, rgb & 0xFFFFFF);
    }

    /**
     * Shared by the writes so each fails fast on an unknown module id, unlike the reads.
     */
    private ModuleState state(String moduleId) {
        ModuleState state = modules.get(moduleId);
        if (state == null) {
            throw new IllegalArgumentException("Unknown Better F3 module " + moduleId);
        }
        return state;
    }
}
