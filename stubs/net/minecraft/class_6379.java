// Stand-in for Minecraft's selectable (class_6379): only the members this mod calls.
package net.minecraft;

public interface class_6379 {
}
