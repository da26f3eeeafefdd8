// Stand-in for Minecraft's decorated pot block (class_8168): only the members this mod calls.
package net.minecraft;

public class class_8168 extends class_2248 {
}
