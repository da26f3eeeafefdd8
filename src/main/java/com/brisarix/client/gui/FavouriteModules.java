/*
 * Keeps a set of favourite module names backed by one comma-joined string setting. Queries go
 * through a cache that reparses only when the setting's current text differs from the last text
 * parsed, so changes made to the setting elsewhere show up on the next query. toggle rebuilds the
 * whole string from a list of known names and writes it back.
 */
package com.brisarix.client.gui;

import com.brisarix.client.core.settings.StringSetting;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Favourite module names, stored as a comma-separated string setting. */
final class FavouriteModules {
    private final StringSetting setting;
    /**
     * Starts null, so the first query always parses: the value compared against it is never null.
     */
    private String parsedValue;
    private Set<String> names = Set.of();

    FavouriteModules(StringSetting setting) {
        this.setting = setting;
    }

    boolean contains(String moduleName) {
        return names().contains(moduleName);
    }

    boolean isEmpty() {
        return names().isEmpty();
    }

    /**
     * The stored order follows knownNames, not the previous order, and stored names absent from
     * knownNames are dropped. Example: stored "b", known [a, b, c], toggle "a" gives "a,b".
     */
    void toggle(String moduleName, java.util.Collection<String> knownNames) {
        boolean add = !contains(moduleName);
        StringBuilder value = new StringBuilder();
        for (String name : knownNames) {
            if (name.equals(moduleName) ? add : contains(name)) {
                if (!value.isEmpty()) value.append(',');
                value.append(name);
            }
        }
        setting.setValue(value.toString());
    }

    private Set<String> names() {
        // A null setting value is treated as empty text, which parses to an empty set.
        String value = Objects.requireNonNullElse(setting.getValue(), "");
        if (!value.equals(parsedValue)) {
            names = parse(value);
            parsedValue = value;
        }
        return names;
    }

    static Set<String> parse(String value) {
        Set<String> parsed = new LinkedHashSet<>();
        if (value != null) {
            for (String name : value.split(",")) {
                // Blank segments from ",," or a trailing comma are skipped, names are trimmed, and
                // duplicates collapse while the first-seen order is kept.
                if (!name.isBlank()) parsed.add(name.trim());
            }
        }
        return parsed;
    }
}
