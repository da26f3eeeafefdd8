// Stand-in for Minecraft's furnace block (class_2363): only the members this mod calls.
package net.minecraft;

public class class_2363 extends class_2248 {
}
