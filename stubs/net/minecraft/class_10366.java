// Stand-in for Minecraft's projection type (class_10366): only the members this mod calls.
package net.minecraft;

public enum class_10366 {
    field_54953, field_54954
}
