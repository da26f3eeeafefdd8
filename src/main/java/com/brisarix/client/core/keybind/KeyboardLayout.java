package com.brisarix.client.core.keybind;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * A fixed physical (QWERTY-style) keyboard diagram. Each GLFW key is assigned a
 * {@link Position} — a row plus an x-unit column — using the standard US layout,
 * with mouse buttons on an extra row. Width is in key-steps (1 unit = one letter
 * key; modifiers and space are wider, see {@link #widthOf(int)}).
 */
public final class KeyboardLayout {
    /** A key's grid position: row index plus x-unit column, the inputs to {@link #keyRect}. */
    public record Position(int row, float col) {
    }

    /** A key's resolved pixel rectangle, ready to feed into a draw call. */
    public record KeyRect(int x, int y, int width, int height) {
    }

    /** Width of the grid in key-step columns. */
    public static final int GRID_COLUMNS = 16;
    /** Vertical keycap thickness in pixels. */
    public static final int KEY_HEIGHT = 18;
    /** Keycap pitch: every row steps down by KEY_HEIGHT + a fixed gap. */
    public static final int ROW_STEP = KEY_HEIGHT + 4;
    /** Space between adjacent keycaps; subtracted from each keycap's drawn width. */
    public static final int KEY_GAP = 2;
    /** Default horizontal pixels per key-step. */
    public static final int DEFAULT_PIXELS_PER_UNIT = KEY_HEIGHT;

    /**
     * Keyed by the same codes as KeybindManager, with mouse buttons in their encoded form.
     */
    private static final Map<Integer, Position> POSITIONS = new HashMap<>();

    static {
        // Row 0: Esc (small gap), then F1..F12 split into groups of four.
        POSITIONS.put(GLFW.GLFW_KEY_ESCAPE, new Position(0, 0));
        for (int i = 0; i < 12; i++) {
            // F1-F4 sit at columns 2..5, F5-F8 at 7..10 and F9-F12 at 12..15, leaving one-unit
            // gaps at 1, 6 and 11 after Esc at 0.
            float col = (i < 4) ? 2 + i : (i < 8) ? 7 + (i - 4) : 12 + (i - 8);
            POSITIONS.put(GLFW.GLFW_KEY_F1 + i, new Position(0, col));
        }

        // Row 1: number row.
        int[] numberRow = {
                GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5,
                GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8, GLFW.GLFW_KEY_9, GLFW.GLFW_KEY_0
        };
        // The grave key takes column 0, so 1..0 fill 1..10. Minus (11), equal (12) and Backspace
        // (13, width 2) end the row at 15.
        placeRow(numberRow, 1, 1f);
        POSITIONS.put(GLFW.GLFW_KEY_GRAVE_ACCENT, new Position(1, 0));
        POSITIONS.put(GLFW.GLFW_KEY_MINUS, new Position(1, 11));
        POSITIONS.put(GLFW.GLFW_KEY_EQUAL, new Position(1, 12));

        // Row 2: Q-row.
        int[] qwertyRow = {
                GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_T,
                GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P
        };
        // Tab is 1.5 wide, so Q starts at 1.5 and P sits at 10.5, directly before the brackets at
        // 11.5.
        placeRow(qwertyRow, 2, 1.5f);
        POSITIONS.put(GLFW.GLFW_KEY_TAB, new Position(2, 0));
        POSITIONS.put(GLFW.GLFW_KEY_LEFT_BRACKET, new Position(2, 11.5f));
        POSITIONS.put(GLFW.GLFW_KEY_RIGHT_BRACKET, new Position(2, 12.5f));
        POSITIONS.put(GLFW.GLFW_KEY_BACKSLASH, new Position(2, 13.5f));

        // Row 3: home row.
        int[] homeRow = {
                GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_G,
                GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L
        };
        // Caps Lock is 1.75 wide, so A starts at 1.75 and L sits at 9.75. Enter at 12.75 with
        // width 2 ends the row at 14.75.
        placeRow(homeRow, 3, 1.75f);
        POSITIONS.put(GLFW.GLFW_KEY_CAPS_LOCK, new Position(3, 0));
        POSITIONS.put(GLFW.GLFW_KEY_SEMICOLON, new Position(3, 10.75f));
        POSITIONS.put(GLFW.GLFW_KEY_APOSTROPHE, new Position(3, 11.75f));

        // Row 4: bottom alpha row.
        int[] bottomRow = {
                GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V,
                GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M
        };
        // Left Shift is 2.25 wide, so Z starts at 2.25 and M sits at 8.25. Right Shift at 12.25
        // with width 2.75 ends at 15.
        placeRow(bottomRow, 4, 2.25f);
        POSITIONS.put(GLFW.GLFW_KEY_COMMA, new Position(4, 9.25f));
        POSITIONS.put(GLFW.GLFW_KEY_PERIOD, new Position(4, 10.25f));
        POSITIONS.put(GLFW.GLFW_KEY_SLASH, new Position(4, 11.25f));

        // Shifts (row 4), then row 5: modifiers + space.
        POSITIONS.put(GLFW.GLFW_KEY_LEFT_SHIFT, new Position(4, 0));
        POSITIONS.put(GLFW.GLFW_KEY_RIGHT_SHIFT, new Position(4, 12.25f));
        POSITIONS.put(GLFW.GLFW_KEY_LEFT_CONTROL, new Position(5, 0));
        // Ctrl and Alt are 2 wide, Space at 4 is 5 wide and ends at 9, where Right Alt starts.
        POSITIONS.put(GLFW.GLFW_KEY_LEFT_ALT, new Position(5, 2));
        POSITIONS.put(GLFW.GLFW_KEY_SPACE, new Position(5, 4));
        POSITIONS.put(GLFW.GLFW_KEY_RIGHT_ALT, new Position(5, 9));
        POSITIONS.put(GLFW.GLFW_KEY_RIGHT_CONTROL, new Position(5, 11));

        // Backspace (row 1) and Enter (row 3).
        POSITIONS.put(GLFW.GLFW_KEY_BACKSPACE, new Position(1, 13));
        POSITIONS.put(GLFW.GLFW_KEY_ENTER, new Position(3, 12.75f));

        // Arrow cluster (row 6), to the right.
        POSITIONS.put(GLFW.GLFW_KEY_LEFT, new Position(6, 8));
        POSITIONS.put(GLFW.GLFW_KEY_DOWN, new Position(6, 9));
        POSITIONS.put(GLFW.GLFW_KEY_UP, new Position(6, 10));
        POSITIONS.put(GLFW.GLFW_KEY_RIGHT, new Position(6, 11));

        // Row 7: mouse buttons.
        POSITIONS.put(KeybindManager.encodeMouseButton(0), new Position(7, 0));
        POSITIONS.put(KeybindManager.encodeMouseButton(1), new Position(7, 2));
        POSITIONS.put(KeybindManager.encodeMouseButton(2), new Position(7, 4));
        POSITIONS.put(KeybindManager.encodeMouseButton(3), new Position(7, 6));
        POSITIONS.put(KeybindManager.encodeMouseButton(4), new Position(7, 8));
    }

    private static void placeRow(int[] keys, int row, float startCol) {
        for (int i = 0; i < keys.length; i++) {
            POSITIONS.put(keys[i], new Position(row, startCol + i));
        }
    }

    private KeyboardLayout() {
    }

    /** The grid position of a key, or {@code null} if it has no physical key (e.g. Menu). */
    public static Position positionOf(int code) {
        // Returns null for unplaced codes, including UNBOUND.
        return POSITIONS.get(code);
    }

    /** Drawn width of a key in column units. */
    public static float widthOf(int code) {
        // Each width must equal the gap to the next key's column in its row. Changing one means
        // shifting every key after it.
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> 5f;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_BACKSPACE,
                    GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_KEY_RIGHT_CONTROL,
                    GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_LEFT_CONTROL -> 2f;
            case GLFW.GLFW_KEY_CAPS_LOCK -> 1.75f;
            case GLFW.GLFW_KEY_LEFT_SHIFT -> 2.25f;
            case GLFW.GLFW_KEY_TAB -> 1.5f;
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> 2.75f;
            default -> KeybindManager.isMouseCode(code) ? 2f : 1f;
        };
    }

    /** The keycap's left x: its column mapped linearly over {@code minCol..maxCol}. */
    public static int keyX(int areaX, int mapWidth, float minCol, float maxCol, float col) {
        // The span is clamped to 1 so equal minCol and maxCol can't divide by zero. With minCol 0,
        // maxCol 16 and mapWidth 320 there are 20 px per unit, so column 2 lands at areaX + 40.
        float span = Math.max(1f, maxCol - minCol);
        return areaX + Math.round((col - minCol) * mapWidth / span);
    }

    /** The keycap's drawn width with room left for the {@link #KEY_GAP} between caps. */
    public static int keyWidth(int areaX, int mapWidth, float minCol, float maxCol, float col, float units) {
        // Width comes from the difference of two rounded edges, so neighbouring caps line up
        // without drift. Column 2 with width 1 spans 40..60, giving 20 - 2 = 18 px.
        int x0 = keyX(areaX, mapWidth, minCol, maxCol, col);
        int x1 = keyX(areaX, mapWidth, minCol, maxCol, col + units);
        return Math.max(1, x1 - x0 - KEY_GAP);
    }

    /** Resolve a key's full pixel rect, or a zero-size rect if it has no position. */
    public static KeyRect keyRect(int areaX, int areaY, int mapWidth, float minCol, float maxCol, int minRow,
                                  Position pos, float units) {
        // A zero-size rect at the area origin, so an unplaced key draws nothing.
        if (pos == null) return new KeyRect(areaX, areaY, 0, 0);
        return new KeyRect(
                keyX(areaX, mapWidth, minCol, maxCol, pos.col()),
                keyY(areaY, minRow, pos.row()),
                keyWidth(areaX, mapWidth, minCol, maxCol, pos.col(), units),
                KEY_HEIGHT);
    }

    /** The keycap's top y, stepping down {@link #ROW_STEP} per row from {@code minRow}. */
    public static int keyY(int areaY, int minRow, int row) {
        // With minRow 0, row 7 (the mouse row) starts at areaY + 154.
        return areaY + (row - minRow) * ROW_STEP;
    }

    /** Content width for a compact full-keyboard diagram over {@code minCol..maxCol}. */
    public static int contentWidth(float minCol, float maxCol, int keyUnitPixels) {
        // The trailing gap is dropped: 16 units at 18 px gives 288 - 2 = 286.
        return Math.max(1, Math.round(Math.max(1f, maxCol - minCol) * keyUnitPixels) - KEY_GAP);
    }

    /** Content height for the rows {@code minRow..maxRow}. */
    public static int contentHeight(int minRow, int maxRow) {
        int rowCount = Math.max(1, maxRow - minRow + 1);
        // The gap below the last row is dropped: 8 rows give 8 * 22 - 4 = 172.
        return Math.max(1, rowCount * ROW_STEP - (ROW_STEP - KEY_HEIGHT));
    }
}
