// Stand-in for Minecraft's firework rocket entity (class_1671): only the members this mod calls.
package net.minecraft;

public class class_1671 extends class_1297 {
}
