// Stand-in for Minecraft's uniform type (class_10789): only the members this mod calls.
package net.minecraft;

public enum class_10789 {
    field_60031
}
