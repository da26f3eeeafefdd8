// Stand-in for Minecraft's NBT compound (class_2487): only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public List<class_2520> method_68569(String key) {
        return entries.get(key) instanceof class_2520.ListValue list ? list.values() : List.of();
    }

    public class_2487 put(String key, class_2520 value) {
        entries.put(key, value);
        return this;
    }

    /**
     * These getters give null for a missing or other-typed key, where the real compound returns an
     * empty Optional.
     */
    public String getString(String key) {
        return entries.get(key) instanceof class_2520.StringValue s ? s.value() : null;
    }

    public Integer getInt(String key) {
        return entries.get(key) instanceof class_2520.IntValue i ? i.value() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
