// Stand-in for Minecraft's brewing stand block (class_2260): only the members this mod calls.
package net.minecraft;

public class class_2260 extends class_2248 {
}
