// Stand-in for Minecraft's swing animation type (class_12122): only the members this mod calls.
package net.minecraft;

public enum class_12122 {
    field_63400
}
