// Stand-in for Minecraft's crafter block (class_8886): only the members this mod calls.
package net.minecraft;

public class class_8886 extends class_2248 {
}
