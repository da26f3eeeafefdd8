// Stand-in for Minecraft's slot action type (class_1713): only the members this mod calls.
package net.minecraft;

public enum class_1713 {
    field_7790,
    field_7794,
    field_7795
}
