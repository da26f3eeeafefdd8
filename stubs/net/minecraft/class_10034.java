// Stand-in for Minecraft's biped render state (class_10034): only the members this mod calls.
package net.minecraft;

public class class_10034 extends class_10042 {
    public boolean field_53457;
    public class_1799 field_53418 = class_1799.field_8037;
}
