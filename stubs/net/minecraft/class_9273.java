// Stand-in for Minecraft's golem cracks (class_9273): only the members this mod calls.
package net.minecraft;

public class class_9273 {
    public enum class_4621 {
        field_21081
    }
}
