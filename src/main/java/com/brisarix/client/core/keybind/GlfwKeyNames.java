/*
 * Turns key codes into short display labels, and turns typed text back into key codes, using one
 * static name table filled once when the class loads. Mouse buttons use KeybindManager's negative
 * encoding. name() therefore checks the unbound value and the mouse range before it consults the
 * table. parse() tries punctuation symbols first, then mouse forms, then table names, then bare
 * letters or digits.
 */
package com.brisarix.client.core.keybind;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Human-readable names and text-parsing for GLFW key / mouse-button codes. */
public final class GlfwKeyNames {
    /**
     * Written only in the static block and only read afterwards; a code missing from it is shown
     * as "Key#" plus the number.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (int k = GLFW.GLFW_KEY_A; k <= GLFW.GLFW_KEY_Z; k++) {
            // Relies on GLFW's A..Z codes being consecutive, so GLFW_KEY_A plus 6 gives "G".
            NAMES.put(k, String.valueOf((char) ('A' + (k - GLFW.GLFW_KEY_A))));
        }
        for (int k = GLFW.GLFW_KEY_0; k <= GLFW.GLFW_KEY_9; k++) {
            NAMES.put(k, String.valueOf((char) ('0' + (k - GLFW.GLFW_KEY_0))));
        }
        for (int k = GLFW.GLFW_KEY_F1; k <= GLFW.GLFW_KEY_F25; k++) {
            // The label is one-based, so GLFW_KEY_F1 gives "F1" and GLFW_KEY_F25 gives "F25".
            NAMES.put(k, "F" + (k - GLFW.GLFW_KEY_F1 + 1));
        }
        NAMES.put(GLFW.GLFW_KEY_SPACE, "Space");
        NAMES.put(GLFW.GLFW_KEY_ESCAPE, "Esc");
        NAMES.put(GLFW.GLFW_KEY_LEFT_SHIFT, "L-Shift");
        NAMES.put(GLFW.GLFW_KEY_RIGHT_SHIFT, "R-Shift");
        NAMES.put(GLFW.GLFW_KEY_LEFT_CONTROL, "L-Ctrl");
        NAMES.put(GLFW.GLFW_KEY_RIGHT_CONTROL, "R-Ctrl");
        NAMES.put(GLFW.GLFW_KEY_LEFT_ALT, "L-Alt");
        NAMES.put(GLFW.GLFW_KEY_RIGHT_ALT, "R-Alt");
        NAMES.put(GLFW.GLFW_KEY_TAB, "Tab");
        NAMES.put(GLFW.GLFW_KEY_ENTER, "Enter");
        NAMES.put(GLFW.GLFW_KEY_BACKSPACE, "Backspace");
        NAMES.put(GLFW.GLFW_KEY_CAPS_LOCK, "Caps Lock");
        NAMES.put(GLFW.GLFW_KEY_UP, "Up");
        NAMES.put(GLFW.GLFW_KEY_DOWN, "Down");
        NAMES.put(GLFW.GLFW_KEY_LEFT, "Left");
        NAMES.put(GLFW.GLFW_KEY_RIGHT, "Right");
        NAMES.put(GLFW.GLFW_KEY_GRAVE_ACCENT, "`");
        NAMES.put(GLFW.GLFW_KEY_LEFT_BRACKET, "[");
        NAMES.put(GLFW.GLFW_KEY_RIGHT_BRACKET, "]");
        NAMES.put(GLFW.GLFW_KEY_SEMICOLON, ";");
        NAMES.put(GLFW.GLFW_KEY_APOSTROPHE, "'");
        NAMES.put(GLFW.GLFW_KEY_COMMA, ",");
        NAMES.put(GLFW.GLFW_KEY_PERIOD, ".");
        NAMES.put(GLFW.GLFW_KEY_SLASH, "/");
        NAMES.put(GLFW.GLFW_KEY_BACKSLASH, "\\");
        NAMES.put(GLFW.GLFW_KEY_MINUS, "-");
        NAMES.put(GLFW.GLFW_KEY_EQUAL, "=");
    }

    private GlfwKeyNames() {
    }

    public static String name(int code) {
        if (code == KeybindManager.UNBOUND) return "None";
        if (KeybindManager.isMouseCode(code)) {
            int b = KeybindManager.decodeMouseButton(code);
            // Labels are one-based: button 0 shows "M1" and button 5 shows "Mouse 6".
            return switch (b) {
                case 0 -> "M1";
                case 1 -> "M2";
                case 2 -> "M3";
                default -> "Mouse " + (b + 1);
            };
        }
        return NAMES.getOrDefault(code, "Key#" + code);
    }

    /** Parses user text ("G", "Mouse2", "M2", ...) into a key code, or null. */
    public static Integer parse(String input) {
        // Trimmed and upper-cased so that " g " and "m2" match; a null input throws a
        // NullPointerException here.
        String s = input.trim().toUpperCase();
        // Printable punctuation keys: accept the symbol itself or its shifted form.
        Integer p = switch (s) {
            case "`", "~" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case "[", "{" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "]", "}" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case ";", ":" -> GLFW.GLFW_KEY_SEMICOLON;
            case "'", "\"" -> GLFW.GLFW_KEY_APOSTROPHE;
            case ",", "<" -> GLFW.GLFW_KEY_COMMA;
            case ".", ">" -> GLFW.GLFW_KEY_PERIOD;
            case "/", "?" -> GLFW.GLFW_KEY_SLASH;
            case "\\", "|" -> GLFW.GLFW_KEY_BACKSLASH;
            case "-", "_" -> GLFW.GLFW_KEY_MINUS;
            case "=", "+" -> GLFW.GLFW_KEY_EQUAL;
            default -> null;
        };
        if (p != null) return p;

        // Separators are removed, so "Mouse 2" and "mouse_2" both become "MOUSE2", and "L-Shift"
        // becomes "LSHIFT".
        String c = s.replace("_", "").replace("-", "").replace(" ", "");
        // Any text starting with M enters this branch. A bare "M" leaves an empty digit string,
        // the number parse fails, and it falls through to the single-letter lookup.
        if (c.startsWith("MOUSE") || c.startsWith("M")) {
            String digits = c.startsWith("MOUSE") ? c.substring(5) : c.substring(1);
            try {
                int n = Integer.parseInt(digits) - 1;
                // Only typed numbers 1..8 are accepted. For example, "M2" gives n = 1, which is
                // encoded as -100 - 1 = -101.
                if (n < 0 || n > 7) return null;
                return KeybindManager.encodeMouseButton(n);
            } catch (NumberFormatException ignored) {
                // fall through to named / single-char keys
            }
        }
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            // Table names get the same separator removal as the input, so "Caps Lock" matches
            // "CAPSLOCK" and "L-Alt" matches "LALT".
            String n = e.getValue().toUpperCase().replace("-", "").replace(" ", "");
            if (n.equals(c)) return e.getKey();
        }
        if (s.length() == 1) {
            char ch = s.charAt(0);
            if (ch >= '0' && ch <= '9') return GLFW.GLFW_KEY_0 + (ch - '0');
            if (ch >= 'A' && ch <= 'Z') return GLFW.GLFW_KEY_A + (ch - 'A');
        }
        // Null means the text matched no symbol, mouse form, table name or single letter or digit.
        return null;
    }
}
