// Stand-in for Minecraft's chicken render state (class_10009): only the members this mod calls.
package net.minecraft;

public class class_10009 extends class_10042 {
    public float field_53301;
    public float field_53302;
    public class_10756 field_56594;
}
