// Stand-in for Minecraft's iron golem render state (class_10037): only the members this mod calls.
package net.minecraft;

public class class_10037 extends class_10042 {
    public class_9273.class_4621 field_53432;
}
