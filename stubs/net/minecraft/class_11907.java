// Stand-in for Minecraft's input (class_11907): only the members this mod calls.
package net.minecraft;

public interface class_11907 {
}
