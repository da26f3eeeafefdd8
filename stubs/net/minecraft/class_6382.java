// Stand-in for Minecraft's narration message builder (class_6382): only the members this mod calls.
package net.minecraft;

// Narration (screen reader output) is not rebuilt: nothing is collected.
public interface class_6382 {
}
