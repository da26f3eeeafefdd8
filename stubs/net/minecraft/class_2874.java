// Stand-in for Minecraft's dimension type (class_2874): only the members this mod calls.
package net.minecraft;

public final class class_2874 {
    private class_2874() {
    }

    public enum class_12325 {
        field_64380
    }
}
