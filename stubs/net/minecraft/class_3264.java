// Stand-in for Minecraft's resource type (class_3264): only the members this mod calls.
package net.minecraft;

public enum class_3264 {
    /**
     * Only one constant here; Minecraft's enum also has a server data type.
     */
    field_14188
}
