// Stand-in for Minecraft's sound system (class_1140): only the members this mod calls.
package net.minecraft;

public class class_1140 {
    public enum class_11518 {
        field_60956
    }
}
