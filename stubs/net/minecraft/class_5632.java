// Stand-in for Minecraft's tooltip data (class_5632): only the members this mod calls.
package net.minecraft;

public interface class_5632 {
}
