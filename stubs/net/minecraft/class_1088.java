// Stand-in for Minecraft's model baker (class_1088): only the members this mod calls.
package net.minecraft;

public class class_1088 {
    public static final class_4730 field_5370 = class_4722.field_56356.method_67274("fire_0");
}
