// Stand-in for Minecraft's input utilities (class_3675): only the members this mod calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {
    }

    public static class_306 method_15985(class_11908 input) {
        // Ignores the scancode: Minecraft turns a key code of -1 into a scancode key.
        return class_307.field_1668.method_1447(input.comp_4795());
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");

        private final String prefix;
        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(this, c));
        }
    }

    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        class_2561 text() {
            // Fixed English literal text here; Minecraft gives translatable text, using GLFW's
            // layout-dependent name for printable keys.
            return class_2561.method_43470(displayName());
        }

        private String displayName() {
            if (code == -1) return "Not Bound";
            if (type == class_307.field_1672) return "Button " + (code + 1);
            if (type == class_307.field_1671) return "Scancode " + code;
            if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) return String.valueOf((char) code);
            if (code >= 290 && code <= 314) return "F" + (code - 289);
            if (code >= 320 && code <= 329) return "Keypad " + (code - 320);
            return switch (code) {
                case 32 -> "Space";
                case 39 -> "'";
                case 44 -> ",";
                case 45 -> "-";
                case 46 -> ".";
                case 47 -> "/";
                case 59 -> ";";
                case 61 -> "=";
                case 91 -> "[";
                case 92 -> "\\";
                case 93 -> "]";
                case 96 -> "`";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 260 -> "Insert";
                case 261 -> "Delete";
                case 262 -> "Right Arrow";
                case 263 -> "Left Arrow";
                case 264 -> "Down Arrow";
                case 265 -> "Up Arrow";
                case 266 -> "Page Up";
                case 267 -> "Page Down";
                case 268 -> "Home";
                case 269 -> "End";
                case 280 -> "Caps Lock";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                case 343 -> "Left Win";
                case 344 -> "Right Shift";
                case 345 -> "Right Control";
                case 346 -> "Right Alt";
                case 347 -> "Right Win";
                case 348 -> "Menu";
                default -> "Key " + code;
            };
        }

        @Override
        public String toString() {
            // Uses the number, as key.keyboard.65; Minecraft's keys use names such as
            // key.keyboard.a.
            return type.prefix + "." + (code == -1 ? "unknown" : code);
        }
    }
}
