// Stand-in for Minecraft's sound category (class_3419): only the members this mod calls.
package net.minecraft;

public enum class_3419 {
    field_15250,
    field_15252,
    field_61058
}
