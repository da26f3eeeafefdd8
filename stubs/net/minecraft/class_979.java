// Stand-in for Minecraft's elytra feature renderer (class_979): only the members this mod calls.
package net.minecraft;

public class class_979 {
}
