// Stand-in for Minecraft's mob entity (class_1308): only the members this mod calls.
package net.minecraft;

public class class_1308 extends class_1309 {
}
