// Stand-in for Minecraft's label command renderer (class_11689): only the members this mod calls.
package net.minecraft;

public class class_11689 {
}
