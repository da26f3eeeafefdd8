// Stand-in for Minecraft's overlay (class_4071): only the members this mod calls.
package net.minecraft;

public abstract class class_4071 {
}
