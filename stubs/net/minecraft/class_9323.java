// Stand-in for Minecraft's component map (class_9323): only the members this mod calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps an unmodifiable copy of its map; an absent type gives null.
 */
public final class class_9323 {
    public static final class_9323 EMPTY = new class_9323(Map.of());

    private final Map<class_9331<?>, Object> values;

    public class_9323(Map<class_9331<?>, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public boolean method_57832(class_9331<?> type) {
        return values.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<? extends T> type) {
        return (T) values.get(type);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
