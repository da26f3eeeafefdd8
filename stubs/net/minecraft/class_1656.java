// Stand-in for Minecraft's player abilities (class_1656): only the members this mod calls.
package net.minecraft;

public class class_1656 {
    public boolean field_7480;
    public boolean field_7479;
    public boolean field_7478;
    public boolean field_7477;
}
