// Stand-in for Minecraft's overlay texture (class_4608): only the members this mod calls.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 0xA0000;
}
