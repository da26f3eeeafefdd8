package com.brisarix.client.gui.component;

import com.brisarix.client.core.settings.OptionSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The option catalog behind a {@link ChipRow}: a closed set of <em>values</em>, a
 * display label per value, and optionally a tooltip per value, held in parallel lists.
 *
 * <p>Build one from a setting's own option vocabulary with {@link #of(OptionSetting)}.
 */
public final class ChipOptions {
    /**
     * Index-aligned lists of equal length: index i names the same option in all three.
     */
    private final List<String> values;
    private final List<String> labels;
    private final List<String> tooltips;

    private ChipOptions(List<String> values, List<String> labels, List<String> tooltips) {
        this.values = values;
        this.labels = labels;
        this.tooltips = tooltips;
    }

    /**
     * Catalog built from a setting's own option vocabulary: the value is the config
     * key, the label is {@link OptionSetting#displayValue}. No tooltip.
     */
    public static ChipOptions of(OptionSetting setting) {
        // An empty override map, so every label comes from displayValue.
        return of(setting, Map.of());
    }

    /**
     * Catalog built from a setting's own option vocabulary, with selected labels
     * overridden. The override map is keyed by the option <em>value</em>.
     * 
     * @throws IllegalArgumentException if {@code labels} names a value the option does
     *                                  not offer.
     */
    public static ChipOptions of(OptionSetting setting, Map<String, String> labels) {
        // Chip order and indexes follow getOptions(). List.of throws on a null option.
        List<String> values = List.of(setting.getOptions());
        requireOptions(values, labels, setting.getName());
        List<String> shown = new ArrayList<>(values.size());
        for (String value : values) shown.add(labels.getOrDefault(value, setting.displayValue(value)));
        // Every tooltip is "", so tooltip() never returns null.
        return new ChipOptions(values, List.copyOf(shown), Collections.nCopies(values.size(), ""));
    }

    /** Catalog built from plain strings — the value doubles as the label, no tooltip. */
    public static ChipOptions of(String... values) {
        // Labels share the values list. Duplicates are accepted, but indexOf finds only the first.
        List<String> list = List.of(values);
        return new ChipOptions(list, list, Collections.nCopies(list.size(), ""));
    }

    /**
     * Catalog with per-value tooltips added to this one. Keyed by value like every
     * other override, and validated against the catalog.
     */
    public ChipOptions withTooltips(Map<String, String> tooltips) {
        // Unknown keys throw before anything is built. Values without a key get "".
        requireOptions(values, tooltips, "these chips");
        List<String> shown = new ArrayList<>(values.size());
        for (String value : values) shown.add(tooltips.getOrDefault(value, ""));
        // Returns a new catalog and leaves this one unchanged. The labels list is shared.
        return new ChipOptions(values, labels, List.copyOf(shown));
    }

    public int size() { return values.size(); }
    public String value(int index) { return values.get(index); }
    public String label(int index) { return labels.get(index); }

    /** Tooltip for the chip at {@code index}, or {@code ""} when it has none. */
    public String tooltip(int index) { return tooltips.get(index); }
    public int indexOf(String value) { return values.indexOf(value); }

    private static void requireOptions(List<String> values, Map<String, String> byValue, String owner) {
        for (String key : byValue.keySet()) {
            if (!values.contains(key)) {
                throw new IllegalArgumentException("\"" + key + "\" is not an option of " + owner);
            }
        }
    }
}
