// Stand-in for Minecraft's item entity (class_1542): only the members this mod calls.
package net.minecraft;

public class class_1542 extends class_1297 {
}
