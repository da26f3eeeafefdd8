// Stand-in for Minecraft's util (class_156): only the members this mod calls.
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = class_158.CURRENT;

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long method_648() {
        return System.nanoTime();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String method_650(class_2769 property, Object value) {
        return property.method_11901((Comparable) value);
    }

    public static <T, R> Function<T, R> method_34866(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    // Nothing can be shown on this machine: what would have been opened is recorded instead.
    public enum class_158 {
        /**
         * A single constant here, unlike Minecraft, which has one constant per platform.
         */
        CURRENT;

        private final List<Object> opened = new ArrayList<>();

        public void method_673(URI uri) {
            synchronized (opened) {
                opened.add(uri);
            }
        }

        public void method_60932(Path path) {
            synchronized (opened) {
                opened.add(path);
            }
        }

        public List<Object> opened() {
            synchronized (opened) {
                return List.copyOf(opened);
            }
        }
    }
}
