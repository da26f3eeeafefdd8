// Stand-in for Minecraft's hopper block (class_2377): only the members this mod calls.
package net.minecraft;

public class class_2377 extends class_2248 {
}
