// Stand-in for Minecraft's sound loader (class_4237): only the members this mod calls.
package net.minecraft;

public class class_4237 {
}
