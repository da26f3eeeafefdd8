// Stand-in for Minecraft's registry (class_2378): only the members this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, class_6880.class_6883<T>> entries = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Registration is accepted at any time here, while the game freezes its registries after
     * startup and then refuses new entries.
     */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        synchronized (registry) {
            if (registry.entries.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id);
            registry.entries.put(id, new class_6880.class_6883<>(class_5321.method_29179(registry.key, id), value));
            registry.ids.put(value, id);
        }
        return value;
    }

    public synchronized class_2960 method_10221(T value) {
        return ids.get(value);
    }

    public synchronized boolean method_10250(class_2960 id) {
        return entries.containsKey(id);
    }

    public synchronized T method_63535(class_2960 id) {
        class_6880.class_6883<T> entry = entries.get(id);
        if (entry == null && defaultId != null) entry = entries.get(defaultId);
        return entry == null ? null : entry.comp_349();
    }

    public synchronized class_6880.class_6883<T> method_46747(class_5321<T> key) {
        class_6880.class_6883<T> entry = entries.get(key.method_29177());
        if (entry == null) throw new NoSuchElementException("Missing key in " + this.key + ": " + key);
        return entry;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (class_6880.class_6883<T> entry : entries.values()) values.add(entry.comp_349());
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
