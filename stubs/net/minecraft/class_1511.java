// Stand-in for Minecraft's end crystal entity (class_1511): only the members this mod calls.
package net.minecraft;

public class class_1511 extends class_1297 {
}
