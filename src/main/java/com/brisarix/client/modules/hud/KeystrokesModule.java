/*
 * Holds the settings and live input state behind the keystrokes and mouse-button HUD elements it
 * registers when constructed. The key selection lives in one string setting as comma-separated
 * codes. getDisplayedKeyCodes decodes it lazily and caches both the list and a sorted copy, keyed
 * on the raw string; every mutator re-encodes through saveSelection, so the next read sees the
 * change. Click timestamps feed per-button one-second counts, and scroll events set a short-lived
 * direction pulse. A one-time migration, run from the selection and CPS getters, folds legacy
 * settings into the current ones.
 */
package com.brisarix.client.modules.hud;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.core.keybind.GlfwKeyNames;
import com.brisarix.client.core.keybind.KeybindManager;
import com.brisarix.client.core.keybind.KeyboardLayout;
import com.brisarix.client.core.module.ModuleCategory;
import com.brisarix.client.core.settings.BooleanSetting;
import com.brisarix.client.core.settings.ColorSetting;
import com.brisarix.client.core.settings.DoubleSetting;
import com.brisarix.client.core.settings.OptionSetting;
import com.brisarix.client.core.settings.StringSetting;
import com.brisarix.client.hud.KeystrokesHudElement;
import com.brisarix.client.hud.MouseButtonsHudElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/**
 * Key and mouse display configuration, stored in the string/color settings exposed by the normal client UI.
 */
public class KeystrokesModule extends com.brisarix.client.core.module.Module {
    /**
     * Built once and copied into an unmodifiable list, so getKeyChoices hands the same instance to
     * every caller.
     */
    private static final List<KeyChoice> KEY_CHOICES = List.copyOf(buildKeyChoices());
    private static final long CPS_WINDOW_MILLIS = 1_000L;
    public static final long SCROLL_INDICATOR_NANOS = 250_000_000L;
    /**
     * Stored in the same comma-separated form that saveSelection writes; its negative entries
     * survive decoding only if KeybindManager.isMouseCode accepts them.
     */
    private static final String DEFAULT_SELECTION = "87,65,83,68,-100,-101";
    /**
     * Set by each constructor call, so it points at the most recently built module; the static
     * scroll hook uses it and does nothing while it is null.
     */
    private static KeystrokesModule instance;

    private final ColorSetting activeColor = addSetting(new ColorSetting("Active Color", -1560004));
    private final ColorSetting idleColor = addSetting(new ColorSetting("Idle Color", -12967904));
    private final ColorSetting outlineColor = addSetting(new ColorSetting("Mouse Outline Color", -1560004));
    private final OptionSetting mouseDisplayStyle = addSetting(new OptionSetting("Mouse Display Style", new String[] { "Mouse Model", "Legacy Keys" },
            "Mouse Model", "Choose a shaped mouse or the classic rectangular mouse keys."));
    private final DoubleSetting opacity = addSetting(new DoubleSetting("Opacity", 1.0, 0.10, 1.0, 0.05,
            "Controls the opacity of the complete Keystrokes overlay."));
    /**
     * Legacy combined CPS flag: only ensureMigration reads it, turning a false value into the two
     * per-button flags.
     */
    private final BooleanSetting showCps = addSetting(new BooleanSetting("Show CPS", true));
    /**
     * Free-form key names, merged into the selection and then emptied by ensureMigration.
     */
    private final StringSetting extraKeys = addSetting(new StringSetting("Extra Keys", "", "Legacy key names retained for migration."));
    /**
     * The selection in toggle order, written only through saveSelection.
     */
    private final StringSetting selectedKeys = addSetting(new StringSetting(
            "Selected Keys", DEFAULT_SELECTION, "Internal selected-key state."));
    private final BooleanSetting showLeftCps = addSetting(new BooleanSetting("Show Left Click CPS", true));
    private final BooleanSetting showRightCps = addSetting(new BooleanSetting("Show Right Click CPS", true));
    private final OptionSetting cpsTextPosition = addSetting(new OptionSetting("CPS Text Position",
            new String[] { "Inside", "Below" }, "Inside", "Where the left and right click CPS values are drawn."));
    private final DoubleSetting cpsTextScale = addSetting(new DoubleSetting("CPS Text Scale", 1.0, 0.5, 2.0, 0.1));

    /**
     * Press timestamps in wall-clock milliseconds, oldest first; countRecent trims the head before
     * counting.
     */
    private final Deque<Long> leftClickTimes = new ArrayDeque<>();
    private final Deque<Long> rightClickTimes = new ArrayDeque<>();
    /**
     * Guards ensureMigration so its merge runs at most once per instance.
     */
    private boolean migrationChecked;
    /**
     * The raw setting string the cached lists were decoded from; while the setting still equals
     * it, decoding is skipped.
     */
    private String decodedValue;
    private List<Integer> decodedCodes = List.of();
    /**
     * The same codes as decodedCodes in ascending order, for the binary search in isKeySelected.
     */
    private int[] sortedCodes = new int[0];
    private int scrollDirection;
    /**
     * Long.MIN_VALUE marks that no scroll has happened yet; scrollDirection checks for it before
     * subtracting, because subtracting it from a real time would overflow.
     */
    private long lastScrollNanos = Long.MIN_VALUE;

    public record KeyChoice(int code, String label, int row, float column, float width) {
        public KeyChoice {
            // Position and width come from the shared keyboard layout when it knows the code.
            KeyboardLayout.Position position = KeyboardLayout.positionOf(code);
            if (position != null) {
                row = position.row();
                column = position.col();
            }
            // Unlike row and column, width is replaced whatever positionOf returns, so the width
            // given in buildKeyChoices never reaches the record.
            width = KeyboardLayout.widthOf(code);
        }
    }

    public KeystrokesModule() {
        super("Keystrokes", "Display movement and mouse inputs.", ModuleCategory.HUD);
        instance = this;
        // Both HUD elements receive this instance and read its settings and counters through the
        // getters below.
        Brisarix.hud().register(new KeystrokesHudElement(this));
        Brisarix.hud().register(new MouseButtonsHudElement(this));
    }

    /** Captures vertical scroll input for the module-owned mouse wheel indicator. */
    public static void recordMouseScroll(double verticalAmount) {
        if (instance != null) instance.recordScroll(verticalAmount, System.nanoTime());
    }

    public void recordScroll(double verticalAmount, long nowNanos) {
        // A zero amount leaves the last pulse and its time untouched; any positive amount maps to
        // 1 and any negative one to -1.
        if (verticalAmount == 0.0) return;
        scrollDirection = verticalAmount > 0.0 ? 1 : -1;
        lastScrollNanos = nowNanos;
    }

    /** The arrow to display for the most recent scroll, or zero once the pulse has expired. */
    public int scrollDirection(long nowNanos) {
        // Example: a scroll recorded at time t is reported until t plus 249,999,999 ns; from t
        // plus 250 ms on, this returns 0.
        return lastScrollNanos != Long.MIN_VALUE && nowNanos - lastScrollNanos < SCROLL_INDICATOR_NANOS
                ? scrollDirection : 0;
    }

    public ColorSetting getActiveColor() { return activeColor; }
    public ColorSetting getIdleColor() { return idleColor; }
    public ColorSetting getOutlineColor() { return outlineColor; }
    public DoubleSetting getOpacitySetting() { return opacity; }
    public double getOpacity() { return opacity.getValue(); }
    public String getMouseDisplayStyle() { return mouseDisplayStyle.getValue(); }
    public void setMouseDisplayStyle(String style) { mouseDisplayStyle.setValue(style); }
    public boolean usesMouseModel() { return "Mouse Model".equals(mouseDisplayStyle.getValue()); }

    public boolean isCpsShown() { return isLeftCpsShown() || isRightCpsShown(); }
    public boolean isLeftCpsShown() { ensureMigration(); return showLeftCps.getValue(); }
    public boolean isRightCpsShown() { ensureMigration(); return showRightCps.getValue(); }
    public void setLeftCpsShown(boolean shown) { showLeftCps.setValue(shown); }
    public void setRightCpsShown(boolean shown) { showRightCps.setValue(shown); }
    public String getCpsTextPosition() { return cpsTextPosition.getValue(); }
    public void setCpsTextPosition(String position) { cpsTextPosition.setValue(position); }
    public double getCpsTextScale() { return cpsTextScale.getValue(); }
    public DoubleSetting getCpsTextScaleSetting() { return cpsTextScale; }

    /** Selected codes in the order the user toggled them. */
    public List<Integer> getDisplayedKeyCodes() {
        // Runs first so that a migrated selection is what gets decoded.
        ensureMigration();
        String value = selectedKeys.getValue();
        // Objects.equals compares by content and copes with a null setting value; a changed string
        // rebuilds both caches together, so the list and sortedCodes always describe the same
        // selection.
        if (!Objects.equals(value, decodedValue)) {
            decodedCodes = List.copyOf(decodeSelection(value));
            sortedCodes = decodedCodes.stream().mapToInt(Integer::intValue).sorted().toArray();
            decodedValue = value;
        }
        // An unmodifiable list; callers change the selection through toggleKey or the other
        // mutators.
        return decodedCodes;
    }

    /** Allocation-free selection query backed by the cached sorted codes. */
    public boolean isKeySelected(int code) {
        // Called for its side effect of refreshing sortedCodes when the setting string has
        // changed.
        getDisplayedKeyCodes();
        return Arrays.binarySearch(sortedCodes, code) >= 0;
    }

    public void toggleKey(int code) {
        Set<Integer> selected = new LinkedHashSet<>(getDisplayedKeyCodes());
        // LinkedHashSet.add returns false for a code already present, which makes this a toggle:
        // new codes go to the end, existing ones are removed, and the rest keep their order.
        if (!selected.add(code)) {
            selected.remove(code);
        }
        saveSelection(selected);
    }

    public void selectAll(List<Integer> codes) {
        // Replaces the selection; duplicate codes in the argument collapse to their first
        // position.
        saveSelection(new LinkedHashSet<>(codes));
    }

    public void clearAll() {
        // An empty set encodes to the empty string, which decodeSelection reads back as no keys.
        saveSelection(Set.of());
    }

    public void resetLayoutDefaults() {
        // Decoding the default rather than storing it directly applies the same filtering as any
        // loaded value.
        saveSelection(new LinkedHashSet<>(decodeSelection(DEFAULT_SELECTION)));
    }

    public static List<KeyChoice> getKeyChoices() { return KEY_CHOICES; }

    private static List<KeyChoice> buildKeyChoices() {
        List<KeyChoice> keys = new ArrayList<>();
        keys.add(new KeyChoice(GLFW.GLFW_KEY_ESCAPE, "ESC", 0, 0, 1));
        for (int i = 0; i < 12; i++) {
            // Leaves gaps between groups of four function keys: F1 to F4 get columns 2 to 5, F5 to
            // F8 get 7 to 10, and F9 to F12 get 12 to 15. For i = 5 (F6) the middle branch gives 7
            // + 5 - 4 = 8.
            int column = i < 4 ? 2 + i : i < 8 ? 7 + i - 4 : 12 + i - 8;
            keys.add(new KeyChoice(GLFW.GLFW_KEY_F1 + i, "F" + (i + 1), 0, column, 1));
        }

        int[] numbers = { GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5,
                GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8, GLFW.GLFW_KEY_9, GLFW.GLFW_KEY_0 };
        for (int i = 0; i < numbers.length; i++) {
            keys.add(new KeyChoice(numbers[i], GlfwKeyNames.name(numbers[i]), 1, 1 + i, 1));
        }
        keys.add(new KeyChoice(GLFW.GLFW_KEY_GRAVE_ACCENT, "` / ~", 1, 0, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_MINUS, "- / _", 1, 11, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_EQUAL, "= / +", 1, 12, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_BACKSPACE, "BKSP", 1, 13, 2));

        keys.add(new KeyChoice(GLFW.GLFW_KEY_TAB, "TAB", 2, 0, 1));
        int[] qwerty = { GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_T,
                GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P };
        for (int i = 0; i < qwerty.length; i++) {
            keys.add(new KeyChoice(qwerty[i], GlfwKeyNames.name(qwerty[i]), 2, 1 + i, 1));
        }
        keys.add(new KeyChoice(GLFW.GLFW_KEY_LEFT_BRACKET, "[ / {", 2, 11, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_RIGHT_BRACKET, "] / }", 2, 12, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_BACKSLASH, "\\ / |", 2, 13, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_ENTER, "ENTER", 2, 14, 2));

        keys.add(new KeyChoice(GLFW.GLFW_KEY_CAPS_LOCK, "CAPS", 3, 0, 2));
        int[] home = { GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_G,
                GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L };
        for (int i = 0; i < home.length; i++) {
            keys.add(new KeyChoice(home[i], GlfwKeyNames.name(home[i]), 3, 2 + i, 1));
        }
        keys.add(new KeyChoice(GLFW.GLFW_KEY_SEMICOLON, "; / :", 3, 11, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_APOSTROPHE, "' / \"", 3, 12, 1));

        keys.add(new KeyChoice(GLFW.GLFW_KEY_LEFT_SHIFT, "LSHIFT", 4, 0, 2));
        int[] bottom = { GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B,
                GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M };
        for (int i = 0; i < bottom.length; i++) {
            keys.add(new KeyChoice(bottom[i], GlfwKeyNames.name(bottom[i]), 4, 2 + i, 1));
        }
        keys.add(new KeyChoice(GLFW.GLFW_KEY_COMMA, ", / <", 4, 9, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_PERIOD, ". / >", 4, 10, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_SLASH, "/ / ?", 4, 11, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_RIGHT_SHIFT, "RSHIFT", 4, 12, 2));

        keys.add(new KeyChoice(GLFW.GLFW_KEY_LEFT_CONTROL, "LCTRL", 5, 0, 2));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_LEFT_ALT, "LALT", 5, 2, 2));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_SPACE, "SPACE", 5, 4, 5));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_RIGHT_ALT, "RALT", 5, 9, 2));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_RIGHT_CONTROL, "RCTRL", 5, 11, 2));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_LEFT, "LEFT", 6, 8, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_DOWN, "DOWN", 6, 9, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_UP, "UP", 6, 10, 1));
        keys.add(new KeyChoice(GLFW.GLFW_KEY_RIGHT, "RIGHT", 6, 11, 1));
        // Mouse buttons use codes from KeybindManager.encodeMouseButton, so they share one
        // selection list with keyboard keys.
        keys.add(new KeyChoice(KeybindManager.encodeMouseButton(0), "LMB", 7, 0, 2));
        keys.add(new KeyChoice(KeybindManager.encodeMouseButton(1), "RMB", 7, 2, 2));
        keys.add(new KeyChoice(KeybindManager.encodeMouseButton(2), "MMB", 7, 4, 2));
        keys.add(new KeyChoice(KeybindManager.encodeMouseButton(3), "M4", 7, 6, 2));
        keys.add(new KeyChoice(KeybindManager.encodeMouseButton(4), "M5", 7, 8, 2));
        return keys;
    }


    /** Records a mouse button press. Button 0 is left, all other buttons are counted together. */
    public void registerClick(int button) {
        // Button 0 goes to the left deque and every other button number to the right one; the
        // timestamp uses the same wall clock as the cutoff in countRecent.
        long now = System.currentTimeMillis();
        (button == 0 ? leftClickTimes : rightClickTimes).addLast(now);
    }

    public int getLeftCps() { return countRecent(leftClickTimes); }
    public int getRightCps() { return countRecent(rightClickTimes); }

    /** Same as the left-click CPS. */
    public int getCps() { return getLeftCps(); }

    private int countRecent(Deque<Long> times) {
        long cutoff = System.currentTimeMillis() - CPS_WINDOW_MILLIS;
        // Drops timestamps strictly older than one second before now, then counts the rest.
        // Example: presses at 1000, 1500 and 2100 ms read at 2200 ms give a cutoff of 1200, remove
        // 1000 and return 2.
        while (!times.isEmpty() && times.peekFirst() < cutoff) {
            times.pollFirst();
        }
        return times.size();
    }

    private void ensureMigration() {
        if (migrationChecked) return;
        // Set before any work so the merge cannot run again, even when a later step writes
        // settings.
        migrationChecked = true;

        LinkedHashSet<Integer> migrated = new LinkedHashSet<>(decodeSelection(selectedKeys.getValue()));
        // Legacy names may be separated by commas, whitespace or both; blank tokens and names
        // GlfwKeyNames.parse rejects are skipped, and the set absorbs codes that are already
        // selected.
        for (String token : extraKeys.getValue().split("[,\\s]+")) {
            if (token.isBlank()) continue;
            Integer parsed = GlfwKeyNames.parse(token);
            if (parsed != null) migrated.add(parsed);
        }
        // A legacy false becomes both per-button flags off; showCps is set back to true so a later
        // instance does not apply this again.
        if (!showCps.getValue()) {
            showLeftCps.setValue(false);
            showRightCps.setValue(false);
            showCps.setValue(true);
        }
        // LinkedHashSet equality ignores order, so the setting is rewritten only when the merge
        // added codes.
        if (!migrated.equals(new LinkedHashSet<>(decodeSelection(selectedKeys.getValue())))) {
            saveSelection(migrated);
        }
        // Emptied so that a later migration finds nothing to merge.
        extraKeys.setValue("");
    }

    private void saveSelection(Set<Integer> codes) {
        // Joins the codes in iteration order with no spaces, so {87, 65} becomes "87,65"; nothing
        // is filtered here, because decodeSelection does that on read.
        StringBuilder value = new StringBuilder();
        for (int code : codes) {
            if (value.length() > 0) value.append(',');
            value.append(code);
        }
        selectedKeys.setValue(value.toString());
    }

    private static List<Integer> decodeSelection(String encoded) {
        LinkedHashSet<Integer> codes = new LinkedHashSet<>();
        // Returns a fresh mutable list for null or blank input.
        if (encoded == null || encoded.isBlank()) return new ArrayList<>();
        for (String token : encoded.split(",")) {
            try {
                int code = Integer.parseInt(token.trim());
                // Keeps non-negative codes, and negative ones only if isMouseCode accepts them;
                // the catch drops non-numeric tokens, and a repeated code keeps its first
                // position. Example: " 5, x,5" decodes to [5].
                if (code >= 0 || KeybindManager.isMouseCode(code)) codes.add(code);
            } catch (NumberFormatException ignored) { }
        }
        return new ArrayList<>(codes);
    }
}
