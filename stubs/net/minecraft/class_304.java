// Stand-in for Minecraft's key binding (class_304): only the members this mod calls.
package net.minecraft;

import com.brisarix.client.mixin.KeyBindingAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_304 implements KeyBindingAccessor {
    // Every binding by its translation key, so a launcher can press one by name.
    private static final Map<String, class_304> BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, List<class_304>> BY_KEY = new HashMap<>();

    private final String id;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.defaultKey = type.method_1447(code);
        this.field_1655 = defaultKey;
        this.category = category;
        synchronized (BY_ID) {
            BY_ID.put(id, this);
            BY_KEY.computeIfAbsent(field_1655, k -> new ArrayList<>()).add(this);
        }
    }

    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : boundTo(key)) binding.timesPressed++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : boundTo(key)) binding.method_23481(pressed);
    }

    public static void method_1426() {
        synchronized (BY_ID) {
            BY_KEY.clear();
            for (class_304 binding : BY_ID.values()) {
                BY_KEY.computeIfAbsent(binding.field_1655, k -> new ArrayList<>()).add(binding);
            }
        }
    }

    public static class_304 byId(String id) {
        synchronized (BY_ID) {
            return BY_ID.get(id);
        }
    }

    public static Collection<class_304> all() {
        synchronized (BY_ID) {
            return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
        }
    }

    private static List<class_304> boundTo(class_3675.class_306 key) {
        synchronized (BY_ID) {
            return new ArrayList<>(BY_KEY.getOrDefault(key, List.of()));
        }
    }

    public String id() {
        return id;
    }

    public void method_1422(class_3675.class_306 key) {
        this.field_1655 = key;
    }

    public class_3675.class_306 method_1429() {
        return defaultKey;
    }

    public boolean method_1415() {
        return field_1655.equals(class_3675.field_16237);
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1433(class_11909 click) {
        return field_1655.method_1442() == class_3675.class_307.field_1672 && field_1655.method_1444() == click.method_74245();
    }

    public class_2561 method_16007() {
        return field_1655.text();
    }

    @Override
    public class_3675.class_306 brisarix$getBoundKey() {
        return field_1655;
    }

    public static final class class_11900 {
        public static final class_11900 field_62556 = new class_11900("misc");

        private final String name;

        public class_11900(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }
}
