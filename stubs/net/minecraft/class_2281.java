// Stand-in for Minecraft's chest block (class_2281): only the members this mod calls.
package net.minecraft;

public class class_2281 extends class_2248 {
}
