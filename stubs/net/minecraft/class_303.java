// Stand-in for Minecraft's chat line (class_303): only the members this mod calls.
package net.minecraft;

public class class_303 {
}
