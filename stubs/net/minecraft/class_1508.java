// Stand-in for Minecraft's ender dragon part (class_1508): only the members this mod calls.
package net.minecraft;

public class class_1508 extends class_1297 {
}
