// Stand-in for Minecraft's villager render state (class_10080): only the members this mod calls.
package net.minecraft;

public class class_10080 extends class_10042 {
    public class_3850 field_53606;
}
