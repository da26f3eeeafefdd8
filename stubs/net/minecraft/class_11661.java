// Stand-in for Minecraft's render command queue (class_11661): only the members this mod calls.
package net.minecraft;

public class class_11661 {
}
