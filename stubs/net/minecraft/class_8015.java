// Stand-in for Minecraft's GUI navigation type (class_8015): only the members this mod calls.
package net.minecraft;

public enum class_8015 {
    NONE,
    MOUSE,
    KEYBOARD_ARROWS,
    KEYBOARD_TAB;

    public boolean method_48183() {
        return this == KEYBOARD_ARROWS || this == KEYBOARD_TAB;
    }
}
