// Stand-in for Minecraft's ordered text (class_5481): only the members this mod calls.
package net.minecraft;

// Lines of it come from class_327 (wrapping); class_327 and class_332 read the runs they carry.
public interface class_5481 {
}
