// Stand-in for Minecraft's chat message indicator (class_7591): only the members this mod calls.
package net.minecraft;

public class class_7591 {
}
