// Stand-in for Minecraft's barrel block (class_3708): only the members this mod calls.
package net.minecraft;

public class class_3708 extends class_2248 {
}
