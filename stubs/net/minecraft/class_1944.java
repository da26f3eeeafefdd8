// Stand-in for Minecraft's light type (class_1944): only the members this mod calls.
package net.minecraft;

public enum class_1944 {
    field_9284,
    field_9282
}
