// Stand-in for authlib's profile property map (PropertyMap): only the members this mod calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public synchronized boolean containsKey(Object name) {
        return properties.containsKey(name);
    }

    public synchronized boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, n -> new ArrayList<>()).add(property);
    }

    public synchronized List<Property> get(String name) {
        return List.copyOf(properties.getOrDefault(name, List.of()));
    }
}
