// Stand-in for Minecraft's entity pose (class_4050): only the members this mod calls.
package net.minecraft;

public enum class_4050 {
    field_18076
}
